/*
 * Downloads an HTML message's content on its own thread. It fetches the URL held in the message
 * text and streams the body into index.html inside the message's content folder. Every failure is
 * swallowed, so callers learn nothing beyond whether the file later exists.
 */
package com.obnomex.p4p.inappmsg;

import com.obnomex.util.HttpHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import okhttp3.Request;
import okhttp3.Response;

class HtmlDownloadThread extends Thread {
	
	InappMessage message;
	
	public HtmlDownloadThread(InappMessage message) {
		this.message = message;
	}

	@Override
	public void run() {
		InputStream is = null;
		FileOutputStream fOut = null;
		Response response = null;
		try {
			File dir = message.getDownloadedHtmlMsgDir();
			if(!dir.isDirectory())
				dir.mkdirs();
			File file = new File(dir,
					InappMessage.DOWNLOADED_HTML_FILENAME);
			if(!file.exists())
				file.createNewFile();
				
			fOut = new FileOutputStream(file);
			
			Request request = new Request.Builder()
				.url(message.getMessgeText())
				.build();
			response = HttpHelper.getHttpClient()
					.newCall(request).execute();
			
			// Only a 200 reply is copied, in 10 KB chunks; any other reply leaves the opened file
			// empty.
			if(response.code() == 200) {
				is = response.body().byteStream();
				byte[] buffer = new byte[10 * 1024];
				
				int len;
				
				try {
				while ((len = is.read(buffer, 0, buffer.length)) != -1) {
					fOut.write(buffer, 0, len);
				}
			} catch (Exception e) {
			}
		}
		} catch(Throwable ignored) {
			
		}finally {
			try {
				is.close();
			} catch (Throwable t) {

			}

			try {
				fOut.close();
			} catch (Throwable t) {

			}
		}
	}
}
