/*
 * Names a concrete list of JSON elements so parsing can target ElementList.class.
 */
package com.misalia.messefrankfurt.net;

import com.google.gson.JsonElement;

import java.util.ArrayList;

public class ElementList extends ArrayList<JsonElement>
{
}
