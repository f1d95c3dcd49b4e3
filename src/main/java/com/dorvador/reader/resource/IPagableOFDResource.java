/*
 * Serves documents straight from local files named by their id, resolved inside the working
 * directory, through the IPagableResource interface. getFileInfo and getFileStream share the same
 * id-to-file lookup, and both return null when no file is found. getDocAuthority reports
 * permissions as a JSON object of booleans. next makes versions from the clock.
 */
package com.dorvador.reader.resource;

import com.google.gson.Gson;

import ralleza.content.IPagableResource;
import ralleza.defs.DocInfo;
import ralleza.defs.ProviderInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

@Deprecated
public class IPagableOFDResource extends Bridger implements OFDStorage,IPagableResource {
	public ProviderInfo getProviderInfo() {
		
		return null;
	}

	@Override
	public String getDocAuthority(String docId, String userId, String args) throws Exception {
		Map<String, Object> result = new HashMap<String,Object>();
		Gson gson = new Gson();

		boolean isAdmin = false;

		// A null or other user id simply leaves write false. Every other right is granted to
		// everyone.
		if (userId!=null && userId.equals("admin")){
			isAdmin = true;
		}
		// only the admin user may write
		result.put("write", isAdmin);
		result.put("copy", true);

		result.put("print", true);

		result.put("download", true);

		result.put("read", true);

		return gson.toJson(result);
	}

	@Override
	public DocInfo getFileInfo(String docId) {
		// Stays null when the id gives no file, either because it falls outside the working
		// directory or because nothing exists at that path.
		DocInfo di = null;
		File file = getFileByDocId(docId);
		if (file != null && file.exists()) {
			long time = file.lastModified();
			Date d = new Date(time);
			di = new DocInfo();
			di.setDocId(docId);
			// The file name is not used, so the name shown is the raw id.
			di.setDocName(docId);
			di.setFileSize(file.length());
			di.setLastModify(d);
		}
		return di;
	}

	@Override
	public InputStream getFileStream(String docId) throws Exception {
		// Returns null instead of throwing when there is no file. Otherwise the caller owns the
		// opened stream and must close it.
		InputStream in = null;
		File file = getFileByDocId(docId);
		if (file != null && file.exists()) {
			in = new FileInputStream(file);
		}
		return in;
	}
	
	private File getFileByDocId(String docId){
		File file = new File(""+docId);
		// The id must name a file inside the working directory; any other id gives null.
		return SimpleOFDResource.within(new File("."), file);
	}

	@Override
	protected IPagableResource instance() {
		return this;
	}

	@Override
	public long next(String id, long current) {
		// Ignores both arguments: the new version is the current time in milliseconds, so a later
		// call never gives a smaller value unless the system clock moves back.
		return System.currentTimeMillis();
	}

	@Override
	public boolean save(String id, long version, InputStream ofd, Map<String, ?> data) throws IOException {
		Gson gson = new Gson();
		System.out.println(data);
		System.out.println(gson.toJson(data));
		return false;
	}
}
