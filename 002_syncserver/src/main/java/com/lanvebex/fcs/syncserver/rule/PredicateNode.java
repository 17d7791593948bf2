package com.lanvebex.fcs.syncserver.rule;

/**
 *         Interface for all query language specific building of predicate tree
 */
public interface PredicateNode {
	
	/**
	 * Target query languages that every node has to be able to render.
	 */
	public enum QueryLangage {IPML, MQL};
	
	/**
	 * dump the query preidcate for aType type to a string
	 * 
	 * @param langage
	 *            Query langage to produce
	 * @return the query predicate as a string
	 */
	public String toString(QueryLangage langage) throws Exception;

	/**
	 * get the Matrix One type that this predicate tree applies (search in) It
	 * should map the final XML Node type attribut to a MX type with schema but
	 * not be represented with an alias.
	 * 
	 * @return Matrix one type (Matrix left name not alias)
	 */
	public String getM1Type() throws Exception;
}
