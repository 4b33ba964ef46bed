/*
 * Describes a plugin by author, id and name, together with a list of versions, each pairing a
 * version string with a file reference. All fields are set and read through plain accessors with
 * no validation.
 */
package com.melnovo.http.dao;

import java.util.List;

public class LuaPlug {
    private String auth;
    private String id;
    private String name;
    /**
     * Not initialised, so getVersionList returns null until setVersionList is called, unlike the
     * lists in UserDao and DumpApi.
     */
    private List<LuaPlugVersion> versionList;

    public String getAuth() {
        return this.auth;
    }

    public String getId() {
        return this.id;
    }

    public String getName() {
        return this.name;
    }

    public List<LuaPlugVersion> getVersionList() {
        return this.versionList;
    }

    public void setAuth(String auth) {
        this.auth = auth;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setVersionList(List<LuaPlugVersion> versionList) {
        this.versionList = versionList;
    }

    /**
     * Non-static inner class, so each version object needs an enclosing LuaPlug instance to be
     * created.
     */
    public class LuaPlugVersion {
        private String file;
        /**
         * Kept as a raw String; nothing in this class parses or orders versions.
         */
        private String version;

        public String getFile() {
            return this.file;
        }

        public String getVersion() {
            return this.version;
        }

        public void setFile(String file) {
            this.file = file;
        }

        public void setVersion(String version) {
            this.version = version;
        }
    }
}
