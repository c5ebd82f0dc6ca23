/*
 * Packs the regular files under a directory tree into a ZIP archive and unpacks such an archive
 * into a target directory. compress opens the output stream and hands the walk to its private
 * overload, which names each entry relative to the source root; empty directories produce no
 * entries. decompress first compares the archive size with the free space reported for its file
 * system. It then writes each entry, creating parent directories as needed and rejecting any entry
 * whose canonical path falls outside the target.
 */
package com.huawei.datasight.smallfs.utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.hadoop.fs.DF;

public final class ZipUtil
{
    private static final int BUFFER_SIZE = 8192;

    private ZipUtil() {

    }

    /**
     * Compress the directory(only directory) to a ZIP archive
     * 
     * @param src
     * @param target
     * @throws FileNotFoundException
     * @throws IOException
     */
    public static void compress(String src, String target)
            throws FileNotFoundException, IOException {
        try (ZipOutputStream zos = new ZipOutputStream(
                new BufferedOutputStream(new FileOutputStream(target)))) {
            File srcFile = new File(src);
            // The source directory is passed twice: once as the directory to walk and once as the
            // root whose path is stripped from entry names.
            compress(zos, srcFile, srcFile);
        }
    }

    /**
     * Decompress the ZIP archive to the directory
     * 
     * @param src
     * @param target
     * @throws FileNotFoundException
     * @throws IOException
     */
    public static void decompress(String src, String target)
            throws FileNotFoundException, IOException {
        try (ZipInputStream zis = new ZipInputStream(new BufferedInputStream(
                new FileInputStream(src)))) {
            
            File srcFile = new File(src);
           
            //refuse to decompress when there is not enough disk space
            DF df = new DF(srcFile, 3000);
            // Compares the archive's own length with the free space DF reports for the file system
            // holding the archive; if the check fails, it throws before any entry is written.
            if (srcFile.length() < 0 || srcFile.length() > df.getAvailable()){
                    throw new IOException("Failed to decompress " + src);
            } 
        
            // The canonical form resolves .. and links, so the prefix check below compares real
            // locations.
            String targetRoot = new File(target).getCanonicalPath();
            byte[] buffer = new byte[BUFFER_SIZE];
            ZipEntry entry = null;
            while ((entry = zis.getNextEntry()) != null) {
                // Names written by compress start with a separator, so target + "/" + "/a/b.txt"
                // canonicalizes to target/a/b.txt and passes. A name like ../x resolves outside
                // the target and aborts, leaving earlier entries on disk.
                File file = new File(target + "/" + entry.getName());
                // reject entries that would be written outside the target directory
                String filePath = file.getCanonicalPath();
                // Appending File.separator stops a sibling such as /out2 from matching root /out.
                if (!filePath.equals(targetRoot)
                        && !filePath.startsWith(targetRoot + File.separator))
                    throw new IOException("Failed to decompress " + src);
                if (entry.isDirectory()) {
                    if (!file.exists() && !file.mkdirs())
                        throw new IOException(
                                "Failed to create direcory: "
                                        + file.getAbsolutePath());
                } else {
                    // Parents are created on demand because compress writes no directory entries.
                    if (!file.getParentFile().exists()
                            && !file.getParentFile().mkdirs())
                        throw new IOException(
                                "Failed to create direcory: "
                                        + file.getParentFile().getAbsolutePath());

                    // FileOutputStream truncates an existing file, so an extracted entry
                    // overwrites any file with the same name.
                    try (BufferedOutputStream bos = new BufferedOutputStream(
                            new FileOutputStream(file))) {
                        int length = 0;
                        // ZipInputStream.read stops at the end of the current entry, so each pass
                        // of this loop copies exactly one entry.
                        while ((length = zis.read(buffer)) > 0) {
                            bos.write(buffer, 0, length);
                        }
                    }
                }
            }

        }
    }

    /**
     * Compress the directory(only directory) to a ZIP archive
     * 
     * @param zos
     * @param srcFile
     * @param root
     * @throws FileNotFoundException
     * @throws IOException
     */
    private static void compress(ZipOutputStream zos, File srcFile, File root)
            throws FileNotFoundException, IOException {
        // listFiles returns null when srcFile is not a readable directory, and then nothing is
        // written.
        File[] files = srcFile.listFiles();
        byte[] buffer = new byte[BUFFER_SIZE];
        if (null != files) {
            for (File file : files) {
                if (file.isDirectory()) {
                    // The recursion keeps the original root so every entry name stays relative to
                    // the top directory.
                    compress(zos, file, root);
                } else {
                    try (BufferedInputStream  fis = new BufferedInputStream(
                            new FileInputStream(file))) {
                        
                        // The entry name is the file path minus the root path prefix, so root
                        // /data/ns and file /data/ns/a/b.txt give /a/b.txt.
                        zos.putNextEntry(new ZipEntry(file.getPath().substring(
                                root.getPath().length())));
                        int length;
                        while ((length = fis.read(buffer)) > 0) {
                            zos.write(buffer, 0, length);
                        }
                        zos.closeEntry();
                    } 
                }
            }
        }
      
    }
}
