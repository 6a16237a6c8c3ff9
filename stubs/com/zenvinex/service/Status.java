// Stand-in for the navigation SDK's Status API (com.zenvinex.service.Status): the tree calls none of its members.
package com.zenvinex.service;

public interface Status {
}
