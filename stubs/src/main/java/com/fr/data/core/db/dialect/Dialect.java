package com.fr.data.core.db.dialect;

/**
 * Stand-in of the report platform's API: the SQL dialect of a database; the stand-in's one
 * database needs no variant, so it holds nothing.
 */
public class Dialect {
}
