// Stand-in for the navigation SDK's Navigation API (com.zenvinex.service.Navigation): the tree calls none of its members.
package com.zenvinex.service;

public interface Navigation {
}
