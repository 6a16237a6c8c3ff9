// Stand-in for the navigation SDK's Guidance API (com.zenvinex.service.Guidance): the tree calls none of its members.
package com.zenvinex.service;

public interface Guidance {
}
