/*
 * Lets an implementer supply the JSON parse object it works on.
 */
package de.synevia.efix_e35.service;

import de.synevia.efix_e35.helpers.JSONParseObject;

public interface  JSONConsumingActivity<T extends JSONParseObject>
{
    T initJSONObject();
}
