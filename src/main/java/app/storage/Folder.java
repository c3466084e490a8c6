/*
 * A folder row as an object: the id from FolderItem plus a name, a master flag and a creation
 * date, filled and saved by FolderDao.
 */
package app.storage;

import java.util.Date;

public class Folder extends FolderItem {
    private boolean master;
    private String name;
    private Date created;

    public Date getCreated() {
        return this.created;
    }

    public String getName() {
        return this.name;
    }

    public boolean isMaster() {
        return this.master;
    }

    public void setCreated(Date created) {
        this.created = created;
    }

    public void setMaster(boolean master) {
        this.master = master;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Shows the folder by its name, which is null until setName runs.
     */
    @Override
    public String toString() {
        return this.name;
    }
}
