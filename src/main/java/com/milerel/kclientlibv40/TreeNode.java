/*
 * A binary tree node holding one ActionCommand with left and right children, all null until
 * assigned.
 */
package com.milerel.kclientlibv40;

public class TreeNode {
	ActionCommand item = null;
	TreeNode left = null;
	TreeNode right = null;
}
