package com.tallarix.common.visuallogic;

/**
 * Resolves VisualLogic object IDs to panel contexts. In ParentXML an objectID is first mapped to
 * its context ID, and an unmapped ID is used as is.
 */
public interface IContextFinder {

	/**
	 * Determines whether the context named by the given ID resolves to the same device as the starting context.
	 * @param variableName - The objectID for the VisualLogic editor.
	 * @param startingContext - the context to check for the ability to run the function
	 */
	public boolean isCurrentContext(String variableName, com.tallarix.common.oglml.context.IStyledElementContext startingContext);

	/**
	 * Maps an objectID used in the VisualLogic editor to its context ID.
	 * @param objectID - stored in the VisualLogic editor as a field.
	 */
	public String getContextID(String objectID);

	/**
	 * Get the new context for the panel editor.
	 * @param variableName - objectID of context or variable name from the VisualLogic editor.
	 * @param startingContext - the context the lookup starts from
	 */
	public com.tallarix.common.oglml.context.IStyledElementContext findContext(String variableName, com.tallarix.common.oglml.context.IStyledElementContext startingContext);

}
