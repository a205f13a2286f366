package com.talbeza.android.sh_naruto.main;

public class MainMenuXmlParser {
}
