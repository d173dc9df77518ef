// Stand-in for the host's API: type only.
package com.fr.fs.dao;

public interface EntryDAO {
}
