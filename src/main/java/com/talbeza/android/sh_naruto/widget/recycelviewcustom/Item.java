/*
 * Declares an empty public class with no fields, constructors or methods.
 */
package com.talbeza.android.sh_naruto.widget.recycelviewcustom;

public class Item{
}
