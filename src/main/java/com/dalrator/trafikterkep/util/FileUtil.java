/*
 * File and stream helpers for byte copying, recursive deletion, readable sizes and extension
 * parsing. copyfile handles its own I/O errors by printing them, and it copies until the source is
 * exhausted or the optional Cancellable asks it to stop. copyStream leaves both errors and stream
 * ownership to the caller. The methods share no state.
 */
package com.dalrator.trafikterkep.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;

public class FileUtil {
	
	/**
	 * Copies in 1 KB chunks. A null cancellable lets the copy run to the end, while a cancelled
	 * one leaves the destination holding only the bytes written so far. Errors, including a
	 * missing source, are printed and not thrown.
	 */
	public static void copyfile(String srFile, String dtFile, Cancellable cancellable){
		try{
		  File f1 = new File(srFile);
		  File f2 = new File(dtFile);
		  InputStream in = new FileInputStream(f1);
		  OutputStream out = null;
		  try{
			  //For Overwrite the file.
			  out = new FileOutputStream(f2);

			  byte[] buf = new byte[1024];
			  int len;
			  while ((len = in.read(buf)) > 0){
				  if (cancellable != null && cancellable.isCancelled()) break;
			  		out.write(buf, 0, len);
			  }
		  }finally{
			  // Both streams are closed in finally, whether the loop ends, breaks on cancel or
			  // throws. out is null-checked because opening it can fail after in is already open.
			  in.close();
			  if (out != null) out.close();
		  }
		  System.out.println("File copied.");
		}
		catch(FileNotFoundException ex){
		  ex.printStackTrace();
		}
		catch(IOException e){
		  e.printStackTrace();
		}
    }
	
	public static void deleteDirectory(File dir) {
		// Works depth-first, so children are removed before their parent, which can only be
		// deleted once empty. A plain file skips the loop and is deleted directly.
		if (dir.isDirectory()) {
			String[] children = dir.list();
			for (int i=0; i<children.length; i++) {
				deleteDirectory(new File(dir, children[i]));
			}
		}

		// The directory is now empty so delete it
		dir.delete();
	}
	
	/**
	 * Neither stream is closed here; the caller owns both. A read or write error is passed on, so
	 * the caller does not take a partial copy for a whole one.
	 */
	public static void copyStream(InputStream srcStream, OutputStream outputStream) throws IOException {
		  byte[] buf = new byte[4096];
		  int len;
		  while ((len = srcStream.read(buf)) > 0){
		  		outputStream.write(buf, 0, len);
		  }
    }

	public static String sizeToString(long value) {
		DecimalFormat df = new DecimalFormat("#.##");
		// Each range divides by its own power of 1024 and keeps at most two decimals, e.g. 1536
		// gives 1.5 KB and 5,000,000 gives 4.77 MB. The decimal separator follows the default
		// locale.
		if (value < 1024) {
			return value + " Bájt";
		}
		else if (value >= 1024 && value < 1048576) {
			return df.format(value / 1024f) + " KB";
		}
		else if (value >= 1048576 && value < 1073741824) {
			return df.format(value / 1048576f) + " MB";
		}
		else {
			return df.format(value / 1073741824f) + " GB";
		}
	}
	
    public static String getExtension(File file) {
        String ext = null;
        String s = file.getName();
        int i = s.lastIndexOf('.');
        // Only the part after the last dot counts, so a.tar.gz gives gz. A dot at index 0, as in
        // .profile, or a dot at the very end yields "".
        if (i > 0 &&  i < s.length() - 1) {
            ext = s.substring(i+1);
        }
        return ext==null ? "" : ext;
    }
	
}
