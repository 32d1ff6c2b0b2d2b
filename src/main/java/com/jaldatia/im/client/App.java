/*
 * Prints a fixed greeting to standard output and exits.
 */
package com.jaldatia.im.client;

public class App 
{
	public static void main( String[] args )
    {
        System.out.println( "Hello World!" );
    }
}
