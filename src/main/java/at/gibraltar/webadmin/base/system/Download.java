package at.gibraltar.webadmin.base.system;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

/**
 * With this class a file can be written out as download to the stream.
 */
public class Download {
	/**
	 * This method provides the generation of the download.
	 * 
	 * @param response
	 *            the response, which is send to the client
	 * @param filePath
	 *            the absoul Path of the file to download.
	 * @param removeAfterDownload should the file be removed after download?
	 *            
	 * @throws FileNotFoundException 
	 * @throws IOException 
	 */
	public static void generateDownload(HttpServletResponse response,String filePath, boolean removeAfterDownload)
			throws FileNotFoundException, IOException {
		File file = new File(filePath);
				
		((ServletResponse) response).setContentType("application/octet-stream");
        // The client sees only the last path segment as the file name.
        response.setHeader("Content-Disposition", "attachment; filename=\"" + file.getName() + "\"");
		InputStream fis = null;
		OutputStream out = null;
		try {
			out = ((ServletResponse) response).getOutputStream();
			fis = new FileInputStream(file);
			int read;
			// The file is copied one byte per read call.
			while ((read = fis.read()) != -1) {
				out.write(read);
			}

		} finally {
			// The output is flushed and closed before the input is closed. The delete runs in
			// finally, so with removeAfterDownload the file goes even when the copy fails.
			if (out != null) {
				out.flush();
				out.close();
			}
			if (fis != null) {
				fis.close();
			}
			if (removeAfterDownload) file.delete();

		}

	}
}
