/*
 * Contract for per-user data records. Each record has a type, an id and a payload as an
 * OFDResource.Result. Callers query, add and delete records by user, passing an extra argument map
 * to each call.
 */
package com.dorvador.reader.resource;

import java.util.List;
import java.util.Map;

public interface OFDPersist {

    static final String UD_TYPE_SIG = "";

	List<? extends UserData> query(String type, String user, Map<String, ?> extra);

    <T extends UserData> String add(T data,String user, Map<String, ?> extra);

    boolean delete(String type, String user, String id, Map<String, ?> extra);

    interface UserData {

        public String type();

        public String id();

        public OFDResource.Result data();
    }
}
