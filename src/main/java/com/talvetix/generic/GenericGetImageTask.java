package com.talvetix.generic;

/**
 * An image download that Main keeps track of with addTask and removeTask.
 */
public class GenericGetImageTask
	{
	}
