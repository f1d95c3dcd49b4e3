/*
 * Answers document lookups from every IPagableResource provider that ServiceLoader finds, asking
 * each in discovery order and stopping at the first answer. The providers are loaded once, when
 * the class loads, into a static list shared by all instances. instance() hands Bridger this
 * object, and the info and fetch overrides turn Bridger's NOT_FOUND into null.
 */
package com.dorvador.reader.resource;

import ralleza.content.IPagableResource;
import ralleza.defs.DocInfo;
import ralleza.defs.ProviderInfo;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ServiceLoader;

/**
 * Chains the legacy providers. The first non-null answer wins, and null means none had one.
 * Through Bridger it also answers info, fetch and check, each null when no provider knows the id.
 */
public class OldResourceProxy extends Bridger implements IPagableResource {

	/**
	 * Its order sets which provider takes precedence; an empty list makes every lookup return
	 * null.
	 */
	private static List<IPagableResource> list;

	static {
		ServiceLoader<IPagableResource> loader = ServiceLoader
				.load(IPagableResource.class);
		Iterator<IPagableResource> it = loader.iterator();
		list = new ArrayList<IPagableResource>();
		while (it.hasNext()) {
			list.add(it.next());
		}
	}

	@Override
	public DocInfo getFileInfo(String docId) {
		for (IPagableResource r : list) {
			DocInfo info = r.getFileInfo(docId);
			if (info != null)
				return info;
		}
		return null;
	}

	@Override
	public InputStream getFileStream(String docId) throws Exception {
		for (IPagableResource r : list) {
			try {
				// A provider that throws is passed over, so one failing provider does not stop the
				// rest being asked.
				InputStream is = r.getFileStream(docId);
				if (is == null)
					continue;
				return is;
			} catch (Exception e) {

			}
		}
		return null;
	}

	@Override
	protected IPagableResource instance() {
		return this;
	}

	@Override
	public Info info(String id) {
		Info info = super.info(id);
		return info == Info.NOT_FOUND ? null : info;
	}

	@Override
	public Result fetch(String id, long version) {
		Result ret = super.fetch(id, version);
		return ret == Result.NOT_FOUND ? null : ret;
	}

	public ProviderInfo getProviderInfo() {
		return null;
	}

	@Override
	public String getDocAuthority(String docId, String userId, String args)
			throws Exception {
		for (IPagableResource r : list) {
			// Unlike getFileStream, an exception here is not caught and ends the search.
			String ret = r.getDocAuthority(docId, userId, args);
			if (ret != null)
				return ret;
		}
		return null;
	}
}
