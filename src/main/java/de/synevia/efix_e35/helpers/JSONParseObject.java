/*
 * Declares no members, so implementing it adds no methods to a type.
 */
package de.synevia.efix_e35.helpers;

public interface JSONParseObject {
}
