#!/usr/bin/env bash
# Build step (run by Maven in generate-sources): compiles each JNI stand-in under stubs/native/<lib>/ with gcc
# into target/native/lib<lib>.so, on Arm and x86 alike; the tests load them through java.library.path.
set -euo pipefail
cd "$(dirname "$0")/.."
JH=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
mkdir -p target/native
for d in stubs/native/*/; do
  [ -d "$d" ] || continue
  lib=$(basename "$d")
  gcc -shared -fPIC -O2 -I"$JH/include" -I"$JH/include/linux" -o "target/native/lib$lib.so" "$d"*.c
done
