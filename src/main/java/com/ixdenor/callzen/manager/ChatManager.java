/*
 * Declares an empty public class with no fields or methods.
 */
package com.ixdenor.callzen.manager;

public class ChatManager
{
}
