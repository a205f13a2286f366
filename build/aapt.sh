#!/usr/bin/env bash
# Build step (run by Maven in generate-sources): unpacks the classes.jar of each AAR into target/classes,
# which is on the compile and test class paths (Maven puts no AAR there), makes R for the app and for each AAR package with Debian's aapt, and writes the
# test_config.properties that Robolectric's binary resources read.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
if [ ! -f $T/classes/.aar-classes ]; then
  mkdir -p $T/aar
  for f in $T/aar-files/*.aar; do n=$(basename "$f" .aar); rm -rf $T/aar/$n; unzip -qo "$f" -d $T/aar/$n; done
  mkdir -p $T/aar/test && unzip -qo $T/aar-files/test/monitor-*.aar classes.jar -d $T/aar/test/monitor
  mkdir -p $T/classes
  for j in $T/aar/*/classes.jar; do unzip -qo "$j" -d $T/classes -x 'META-INF/*'; done
  touch $T/classes/.aar-classes
fi
pkgs=$(for m in $T/aar/*/AndroidManifest.xml; do grep -o 'package="[^"]*"' "$m" | head -1 | cut -d'"' -f2; done | paste -sd:)
res=()
for d in $T/aar/*/res; do [ -d "$d" ] && res+=(-S "$d"); done
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
rm -rf $T/generated-sources/r && mkdir -p $T/generated-sources/r $T/robolectric-config/com/android/tools
aapt package -f -m --auto-add-overlay -J $T/generated-sources/r -M src/main/AndroidManifest.xml \
  -S src/main/res "${res[@]}" "${assets[@]}" -I $FRAMEWORK --extra-packages "$pkgs" -F $T/resources.ap_
top=$(pwd)
cat > $T/robolectric-config/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_merged_resources=$top/src/main/res
android_merged_assets=$top/src/main/assets
android_resource_apk=$top/$T/resources.ap_
android_custom_package=com.talbeza.android.sh_naruto
PROPS
