package com.fr.fs.web;

/**
 * Stand-in of the report platform's API: thrown when the signed-in user lacks a privilege.
 */
public class NoPrivilegeException extends Exception {
}
