/*
 * Static helpers for Hadoop file system upkeep: naming new files, deleting empty directories
 * upward, renaming or deleting files by name suffix in one directory, and setting owner-only
 * permissions on HDFS and local paths. The active edit log extension and its filter are built from
 * the local host name on first use and cached in static fields, so later calls reuse that first
 * result. The suffix-based helpers look only at the direct children of the given directory.
 */
package com.huawei.datasight.smallfs.tools;

import com.huawei.datasight.smallfs.conf.SmallFSConfigKeys;
import com.huawei.datasight.smallfs.server.ha.FGCExtensionFilter;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.SystemUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.RemoteIterator;
import org.apache.hadoop.fs.permission.FsPermission;
import org.apache.hadoop.hdfs.DistributedFileSystem;
import org.apache.hadoop.mapreduce.Mapper;

public final class FSHelper {	
  private static final Log LOG = LogFactory.getLog(FSHelper.class);
  private FSHelper(){}
	
  /**
   * Both caches start null, are filled on first use and are never reset.
   */
  private static FGCExtensionFilter activeFilterExtension;
  private static String activeExtension;
		
  public static String generateNewFileName(){
    // A random UUID gives a unique name without any shared counter.
    return UUID.randomUUID().toString(); 
  }
  public static String generateNewBigFileName(Mapper.Context context)
  {
     // Built from the task attempt ID, so each attempt of a map task gets a different name.
     return "big."+context.getTaskAttemptID().toString();
  }
  
  public static Path[] parseString2Path(String[] s){
    
    // Null in gives null out; otherwise each string becomes one Path at the same index.
    if (null == s) return null;
    
    Path[] p = new Path[s.length];
    
    for (int i = 0; i < s.length; ++i)
      p[i] = new Path(s[i]);
    
    return p;
  }

  public static void deleteEmptyDir(FileSystem fs, Path path) throws IOException{    
    
    // Stops at anything that is not a directory, so the upward walk ends there.
    if (!fs.isDirectory(path)) return;
    
    RemoteIterator<FileStatus> iterator = fs.listStatusIterator(path);
    
    if (iterator.hasNext()) return;
    
    // The parent is taken before the delete so the walk can continue upward: removing an empty
    // /a/b/c then checks /a/b, and so on until a directory that still has children is reached.
    Path parentPath = path.getParent();
    
    fs.delete(path, true);
    
    deleteEmptyDir(fs, parentPath);
  }
  
  public static void renameFilesExtension(String oldExt, String newExt , final DistributedFileSystem fileSystem, 
			String datapath) throws IllegalArgumentException, IOException {

		RemoteIterator<FileStatus> it = fileSystem.listStatusIterator(new Path(datapath));
		
		while(it.hasNext()) {
			FileStatus next = it.next();
			if(!next.getPath().getName().endsWith(oldExt)){
				continue;
			}
			// Appends the new extension rather than replacing the old one: with oldExt "log" and
			// newExt "bak", a.log becomes a.log.bak.
			fileSystem.rename(next.getPath(), new Path(next.getPath().toString() + "." + newExt));
		}	
	}

  public static FGCExtensionFilter getActiveEditlogFilter(){
  	
  	//need check cache
	  if(activeFilterExtension == null) {
		  
		  String hostname;
		  try {
			  hostname = InetAddress.getLocalHost().getHostName();
		  } catch (UnknownHostException e) {
			  // On an unknown host a single space is used, so the extension is still built instead
			  // of the call failing.
			  hostname = " ";
		  }
		  // The extension is the host name, a dot and the active edit log constant; for host node1
		  // it begins with "node1.".
		  final String filterString = hostname + "." + SmallFSConfigKeys.FGC_EDITLOGS_ACTIVE_EXT;
		  
		  activeFilterExtension = new FGCExtensionFilter(){
			  
			  @Override
			  public String getFilterExtension(){
				  return filterString;
			  }
		  };
	  }
	  return activeFilterExtension;
  }
  
  
  public static String getActiveEditlogExt(){
	  
	  // Yields the same string as the filter's extension, but it is computed and cached separately
	  // in activeExtension.
	  if (activeExtension == null){
		  String hostname;
		  try {
			  hostname = InetAddress.getLocalHost().getHostName();
		   } catch (UnknownHostException e) { 
		      hostname = " "; 	    
	       }
		  
		  activeExtension = (hostname + "." + SmallFSConfigKeys.FGC_EDITLOGS_ACTIVE_EXT);
	  }
	  return activeExtension;
	  
  }
  
  public static void deleteFilesExtension(String ext, final DistributedFileSystem fileSystem, 
			String datapath) throws IllegalArgumentException, IOException {

	  	RemoteIterator<FileStatus> it = fileSystem.listStatusIterator(new Path(datapath));
	  	
	  	while(it.hasNext()) {
	  		FileStatus next = it.next();
	  		// Matching is by suffix of the name only, so ext "log" also matches a name like
	  		// "catalog".
	  		if(!next.getPath().getName().endsWith(ext)){
	  			continue;
	  		}
	  		fileSystem.delete(next.getPath(), false);
	  	}
	  		
	}
  
 public static void deleteNonActiveFilesExtension(final DistributedFileSystem fileSystem,
      String datapath) throws IllegalArgumentException, IOException {

    Path path = new Path(datapath);
    // A missing directory is treated as nothing to delete.
    if(!fileSystem.exists(path)){
      return;
    }
    RemoteIterator<FileStatus> it = fileSystem.listStatusIterator(path);
    
    while(it.hasNext()) {
      FileStatus next = it.next();
      // Only entries whose name ends in "active" survive; every other direct child is deleted
      // without recursion.
      if(!next.getPath().getName().endsWith("active")){
        fileSystem.delete(next.getPath(), false);
      }
    }
    
  }
 
 public static void clearFolderContent(final DistributedFileSystem fileSystem, Path folder,
     FsPermission perm) throws IOException{
   
   // Recursive delete comes first and mkdirs second, so the folder ends up empty and carries perm;
   // calling mkdirs alone on an existing folder would keep its contents.
   fileSystem.delete(folder, true);
   
   fileSystem.mkdirs(folder, perm);
 }
 
 public static FsPermission secureFilePermission(){
   // Octal 600: owner read and write, nothing for group or others.
   return new FsPermission("600");
 }
 
 public static FsPermission secureDirPermission(){
   // Octal 700: owner read, write and execute, nothing for group or others.
   return new FsPermission("700");
 }
 
 public static void chmod(FileSystem fileSystem, Path[] paths, FsPermission perm) throws IOException{
	 
	 // A failure on one path stops the loop and leaves the later paths unchanged.
	 for(Path p : paths){
	   fileSystem.setPermission(p, perm);
	 }
 }

	/**
	 * set local folder permission to owner read write excuteable only
	 * 
	 * @param folder
	 * @throws IOException
	 */
	public static void setOwnerOnlyPermissions(File folder) throws IOException {

		// On non-Unix systems nothing is changed; the canonical path resolves links and relative
		// parts first.
		if (SystemUtils.IS_OS_UNIX) {
			Files.setPosixFilePermissions(Paths.get(folder.getCanonicalPath()),
					PosixFilePermissions.fromString("rwx------"));
		}
	}
	
	public static void deleteFilesNonExtension(File folder, String ext) {

		File[] files = folder.listFiles();
		// null when the folder is missing or can't be read: nothing to delete
		if (files == null) {
			return;
		}
		for (File file : files) {
			// An error on one entry is caught and ignored, so the rest of the folder is still
			// processed.
			try {
				// Subdirectories are removed whole regardless of ext; plain files are kept only
				// when their name ends in ext.
				if (file.isDirectory()) {
					FileUtils.deleteDirectory(file);
				} else {
					if (!file.getName().endsWith(ext)) {
						if (!file.delete()) {
							LOG.info("Delete file failed " + file);
						}
					}
				}
			} catch (Exception e) {
			}
		}
	}
 
}
