/*
 * An empty class with no fields or methods, holding no state.
 */
package com.velrevio.quickresume.model;

public class TextBox
{
}
