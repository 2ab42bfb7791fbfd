/*
 * Declares an empty marker interface; implementers gain no members from it.
 */
package com.fenvono.europe.search;

public interface Searchable
{
}
