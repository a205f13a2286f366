package com.talbeza.android.sh_naruto;

public final class BuildConfig {
}
