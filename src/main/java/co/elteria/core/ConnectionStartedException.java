package co.elteria.core;

/**
 * Declared by AppTagControlConnection.start().
 */
public class ConnectionStartedException extends Exception 
{
}
