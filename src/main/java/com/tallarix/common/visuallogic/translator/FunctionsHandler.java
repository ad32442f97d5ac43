package com.tallarix.common.visuallogic.translator;

import com.tallarix.common.visuallogic.functions.FunctionArguments;
import com.tallarix.common.visuallogic.functions.FunctionDefinition;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * This class is used to keep track of the functions that have been added to the script, and of
 * the objects (arguments) attached to each function.
 */


public class FunctionsHandler
{
	/**
	 * Insertion-ordered by name. Putting an existing name replaces the definition but keeps its
	 * original position.
	 */
	LinkedHashMap<String, FunctionDefinition> addedFunctions = new LinkedHashMap<String, FunctionDefinition>();
	private static FunctionsHandler shared = null;

	/**
	 * This method returns the shared instance, creating it if it doesn't exist
	 * 
	 * @return FunctionsHandler - The shared instance
	 */
	public static FunctionsHandler getSharedRegistry()
	{
		// Created on first call. Every caller shares this one instance, so clearAll affects all
		// users.
		if(shared == null)
		{
			shared = new FunctionsHandler();
		}

		return shared;
	}
	


	/**
	 * Objects are tracked by function name separately from addedFunctions, so either map may hold
	 * a name the other lacks.
	 */
	public Map<String, ArrayList<FunctionArguments>> functionObjects = new HashMap<String, ArrayList<FunctionArguments>>();

  
	/**
	 * Returns all function definitions that have been added, keyed by function name.
	 * 
	 */
	public HashMap<String,FunctionDefinition> getAddedFunctions()
	{
		// Returns the live map, not a copy: changes made through it change the registry, and
		// iteration follows insertion order.
		return addedFunctions;
	}

	
	/**
	 * This method adds a new function and its definition to the list of available functions
	 *  
	 * @param functionName (String) - The name of the function
	 * @param functionDef (FunctionDefinition) - The definition of the function
	 * @param APIFunction (Boolean) - Not used
	 * 
	 */
	public void AddFunction(String functionName, FunctionDefinition functionDef, Boolean APIFunction)
	{
		// APIFunction is ignored, and a second call with the same name overwrites the earlier
		// definition.
		addedFunctions.put(functionName, functionDef);
	}


	/**
	 * This method checks to see if a function with the passed in name exists, 
	 * else returns false
	 * 
	 * @param mainFunction (String) - The name of the function to check if exists
	 * 
	 * @return boolean - True if it exists, false if it doesn't
	 * 
	 */
    
	public boolean hasFunction(String mainFunction)
	{
		if(addedFunctions.containsKey(mainFunction))
		{
			return true;
		}
		return false;
	}


	/**
	 * This method attempts to locate a function with a name matching the passed in parameter
	 * If found, then it returns the body of the function. 
	 * 
	 * @param mainFunction (String) - The name of the function to check if exists
	 * 
	 * @return String - Returns the body of the function, or null if it isn't found
	 * 
	 */
	public String getFunctionBody(String mainFunction)
	{
		if(addedFunctions.containsKey(mainFunction))
		{
			return addedFunctions.get(mainFunction).getContent();
		}
		return null;
	}


	/**
	 * This method returns the arguments that have been defined in the given function.
	 *  
	 * @param functionName The name of the function to get arguments for
	 * 
	 * @return Collection<FunctionArguments> - A list of all arguments defined for 
	 * this function, or null if the function isn't found
	 * 
	 */
	public Collection<FunctionArguments> getFunctionVariables(String functionName)
	{
		if(addedFunctions.containsKey(functionName))
		{
			return  addedFunctions.get(functionName).getArgs();
		}
		return null;
	}
 

	/**
	 * This method attempts to locate and return a function definition for the specified function
	 * name.  It returns null if that function name isn't found
	 * 
	 * @param functionName (String) - The name of the function to check if exists
	 * 
	 * @return FunctionDefinition - A function table entry that contains all of the details of a 
	 * function
	 * 
	 */
	public FunctionDefinition getFunctionDef(String functionName)
	{
		if(addedFunctions.containsKey(functionName))
		{
			return  addedFunctions.get(functionName);
		}
		return null;
	}

	
	/**
	 * This method adds an object to the list of objects of the given function, unless it is
	 * already there.
	 *  
	 * @param objectDef The argument to add to the function
	 * 
	 * @param functionName The name of the function that this argument is added to 
	 * 
	 */
	
	public void addObjectToFunction(FunctionArguments objectDef, String functionName)
	{
		if(!functionObjects.containsKey(functionName))
		{
			ArrayList<FunctionArguments> objects = new ArrayList<FunctionArguments>();
			objects.add(objectDef);
			functionObjects.put(functionName, objects);
		}
		else
		{
			ArrayList<FunctionArguments> objects = functionObjects.get(functionName);
			// Duplicates are judged by FunctionArguments.equals, not by name as in
			// getFunctionArgsAndVariables.
			if(!objects.contains(objectDef))
			{
				objects.add(objectDef);
			}
			functionObjects.replace(functionName, objects);
		}
	}

	
	/**
	 * This method removes an object from the list of objects of the given function (in functionObjects)
	 *  
	 * @param objectDef The argument to remove
	 * 
	 * @param functionName The function that this argument is removed from 
	 * 
	 */
	public void deleteObjectFromFunction(FunctionArguments objectDef, String functionName)
	{
		if(!functionObjects.containsKey(functionName))
		{
			return;
		}
		ArrayList<FunctionArguments> objects = functionObjects.get(functionName);
		// Removes the first equal entry only; a list emptied this way stays under its key.
		objects.remove(objectDef);
		functionObjects.replace(functionName, objects);
	}
    


		/**
	 * This method returns the arguments defined for the function together with the objects
	 * attached to it, skipping objects whose name matches an existing argument.
	 *  
	 * @return Collection<FunctionArguments> - The combined list of arguments and objects
	 * 
	 */
	public Collection<FunctionArguments> getFunctionArgsAndVariables(String functionName)
	{ 
		Collection<FunctionArguments> currentList = new ArrayList<FunctionArguments>();
		if(addedFunctions.containsKey(functionName))
		{
			currentList = addedFunctions.get(functionName).getArgs();
		}
		
		// Arguments come first, then objects in the order they were attached. Objects join
		// currentList as they are added, so an object sharing a name with an argument or an
		// earlier object is skipped. For example, args [a, b] with objects [b, c, c] give [a, b,
		// c].
		if(functionObjects.containsKey(functionName))
		{
		    for (FunctionArguments object : functionObjects.get(functionName)) 
		    {
		  
		    	boolean found = false;
		        Iterator<FunctionArguments> iterator = currentList.iterator();
		        while (iterator.hasNext()) 
		    	{
		        	FunctionArguments func = iterator.next();
		    		if(func.getName().equals( object.getName()))
		    		{
		    			found = true;
		    		}
		        }
		        if(!found)
		        {
		        	currentList.add(object);
		        }
		    }
		    
		    return currentList;
		}
		else
		{
			return currentList;
		}
	}
	
	/**
	 * This method removes all functions and their objects.
	 * 
	 */
	public void clearAll()
	{
		addedFunctions.clear();
		functionObjects.clear();
	}

	/**
	 * This method removes a function and all of its objects.
	 * 
	 * @param functionName (String) - The function to remove
	 */
	public void RemoveFunction(String functionName)
	{
		addedFunctions.remove(functionName);
		functionObjects.remove(functionName);
	}


	/**
	 * This method removes only the function definition and keeps its objects. The flag is not used.
	 * 
	 */
	public void RemoveFunction(String functionName, boolean b)
	{
		// The objects stay behind, so re-adding a function under this name sees its old objects
		// again.
		addedFunctions.remove(functionName);
	}

 
}
