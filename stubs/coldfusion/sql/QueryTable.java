package coldfusion.sql;

/**
 * Stand-in for the host server's class of this name: a CFML query; only its type is used.
 */
public class QueryTable {
}
