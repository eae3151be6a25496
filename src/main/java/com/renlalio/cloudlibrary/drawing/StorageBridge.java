/*
 * Declares storage and catalog operations as an interface with no behaviour of its own. Entries
 * can be read, and input or output streams opened, by integer index or by name, and names and
 * paths can be looked up by id. parseCatalog turns text into a Catalog that can narrow to
 * sub-catalogs, list names and find items. A CatalogIndex maps names and keys to positions and
 * builds a BaseAdapter for lists. Most data methods declare throws Exception, so callers must
 * handle any failure type.
 */
package com.renlalio.cloudlibrary.drawing;

import android.app.Activity;
import android.content.Context;
import android.widget.BaseAdapter;

import java.io.InputStream;
import java.io.OutputStream;

public interface StorageBridge {
    String readEntry(int index, String name) throws Exception;
    int getVersion();

    InputStream openNamedStream(String name, String key, String asset) throws Exception;
    OutputStream openNamedOutput(String name, String asset) throws Exception;
    OutputStream openOutput(int index, String name) throws Exception;

    String readNamedEntry(String name1, String name2) throws Exception;
    String readNamedFlag(String name, boolean flag) throws Exception;

    String getNameById(int i);
    String readFlag(int i, boolean flag) throws Exception;
    InputStream openStream(int entityId, String optionName, String filePath) throws Exception;
    String getDirectory();
    String getPathById(int i);
    void reset();

    interface Catalog {

        public interface CatalogIndex {
            int indexOf(String name);
            String nameAt(int index);
            int keyIndex(String key);
            String keyAt(int index);
            BaseAdapter buildAdapter();
        }

        Catalog subCatalog(String path1, String path2);
        String[] listNames(String key);
        String findItem(String key1, String key2);
        CatalogIndex createAdapter(Context context);
    }

    void showDialog(Activity activity, String content);

    Catalog parseCatalog(CharSequence content) throws Exception;

    Context getContext();
}
