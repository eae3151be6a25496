package com.renlalio.cloudlibrary.drawing;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.renlalio.common.XmlDocuments;
import com.renlalio.common.XmlNode;

import java.io.InputStream;

/**
 * Catalog backed by a parsed XML tree. Each child of the root is one entry, and its attributes are
 * read by name.
 */
public class SpinnerDataSource implements StorageBridge.Catalog {

	private XmlNode tree = null;
	
	public SpinnerDataSource(InputStream is)
	{
		tree = XmlDocuments.parse(is);

	}

	/**
	 * Returns one attribute value per child, in child order; an empty array when there are no
	 * children.
	 */
	public String[] listNames(String keyName)
	{
		int count = tree.getChildCount();
		if (count == 0)
			return new String[0];
		
		String names[] = new String[count];
		
		for (int i=0; i<count; i++) {
			XmlNode node = tree.getChildAt(i);
			names[i] = node.getAttribute(keyName);
		}
		return names;
	}

	// looks up the entry whose "key" attribute matches and returns the named attribute of its first child
	public String findItem(String key, String attrName)
	{
		String xpath ="data[@key=\"" + key +"\"]";
		XmlNode node = tree.findChild(xpath);
		// A missing entry gives an empty string, not null.
		if (node == null)
			return "";
		return node.getChildAt(0).getAttribute(attrName);
	}

	public StorageBridge.Catalog subCatalog(String keyName, String keyValue)
	{
		String xpath = "data[@" + keyName + "=\"" + keyValue + "\"]";
		XmlNode node = tree.findChild(xpath);
		if (node == null)
			return null;
		
		// The sub-catalog is rooted at the matched node, so its entries are that node's children;
		// findChild hands the matches back under a search holder.
		return new SpinnerDataSource(node.getChildAt(0));
	}

	/**
	 * Wraps the given node directly, so both catalogs read the same tree.
	 */
	private SpinnerDataSource(XmlNode node)
	{
		this.tree = node;
	}
	
	/**
	 * Index over a catalog's entries. The "key" attribute supplies names and the "locale"
	 * attribute supplies keys.
	 */
	class SpinnerSource implements StorageBridge.Catalog.CatalogIndex {

		private Context context = null;

		private SpinnerDataSource parent = null;
		private String keys[] = null;
		private String locales[] = null;
		
		private SpinnerAdapter adapter = null;

		/**
		 * Matches names ignoring case. Falls back to position 0 when nothing matches, while
		 * keyIndex returns -1.
		 */
		public int indexOf(String locale) {
			int count = keys.length;
			
			for (int i=0; i<count; i++)
			{
				if (keys[i].equalsIgnoreCase(locale))
					return i;
			}
			return 0;
		}
		
		public SpinnerSource(Context ctx, SpinnerDataSource dataSource)
		{
			this.context = ctx;
			this.parent = dataSource;
			
			// Both arrays come from the same child list, so index i in each refers to the same
			// entry. Both are empty for an empty catalog.
			keys = dataSource.listNames("key");
			locales = dataSource.listNames("locale");
		}

		/**
		 * Built once and reused on later calls.
		 */
		public BaseAdapter buildAdapter() {
			if (this.adapter == null)
				this.adapter = new SpinnerAdapter();
			return this.adapter;
		}

		public String nameAt(int pos) {
			return this.keys[pos];
		}

		public String keyAt(int pos) {
			return this.locales[pos];
		}
		public int keyIndex(String key)
		{
			int count = locales.length;
			
			for (int i=0; i<count; i++)
			{
				if (this.locales[i].equalsIgnoreCase(key))
					return i;
			}
			return -1;
		}

		class SpinnerAdapter extends BaseAdapter {

			public int getCount() {
				return keys.length;

			}

			public Object getItem(int pos) {
				return locales[pos];

			}

			public long getItemId(int pos) {
				return 0;

			}

			/**
			 * Inflates a new view on every call. The spinner-item layout is used when convertView
			 * is null, and the dropdown-item layout otherwise.
			 */
			public View getView(int pos, View convertView, ViewGroup parent) {
				String key = locales[pos];
				
				TextView tv;
				if (convertView == null) {
					tv = (TextView) LayoutInflater.from(context).inflate(
							android.R.layout.simple_spinner_item, parent,
							false);
				} else
					tv = (TextView) LayoutInflater.from(context).inflate(
							android.R.layout.simple_spinner_dropdown_item,
							parent, false);
				tv.setText(key);

				return tv;
			}

		}
	}

	public CatalogIndex createAdapter(Context ctx) {
		
		return new SpinnerSource(ctx, this);

	}
	
}
