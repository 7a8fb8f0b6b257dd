/*
 * Fetches the send-to list from the server as one response header and parses it into SendToItem
 * entries, which SendToItem.Adapter shows by name in a spinner. The header value is a
 * '|'-separated run of triples: name, id and default flag.
 */
package com.ralnozo.ralnozo.network;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ralnozo.ralnozo.R;
import com.ralnozo.ralnozo.utils.NetworkUtils;

import java.security.InvalidParameterException;

public class SendToListFetcher extends UrlFetcherBase {
	public SendToListFetcher(String login, String password) {
		super(login, password);
	}

	/**
	 * The list is read from the sendtolist response header.
	 */
	public String fetchSendToString() throws NetworkException {
		return doFetchUrl(NetworkUtils.getSendListURL(), null, "sendtolist");
	}

	public SendToItem[] fetchSendToList() throws NetworkException {
		return parseString(fetchSendToString());
	}

	/**
	 * Reads the tokens three at a time and ignores any left over. For example,
	 * "A|1|true|B|2|false|C" gives 7 tokens, a limit of 4 and an array of size 2, with items built
	 * at i=0 and i=3; then i=6 passes the limit. Fewer than three tokens yields null, and the
	 * input must be non-null.
	 */
	public static SendToItem[] parseString(String sendToString) {
		String[] separated = sendToString.split("\\|");
		int k = 0;
		int limit = separated.length - 3;
		int arrSize =  separated.length / 3;
		SendToItem[] items = new SendToItem[arrSize];
		for (int i = 0; i < separated.length && i <= limit; ++i) {
			items[k] = new SendToItem(separated, i);
			++k;
			i += 2;
		}
		if (k <= 0) {
			items = null;
		}
		return items;
	}

	public static class SendToItem {
		public String name;
		public String id;
		public boolean isDefault;

		public SendToItem(String name, String id, String def) {
			this.name = name;
			this.id = id;
			// parseBoolean gives true only for "true" in any letter case; any other text gives
			// false.
			this.isDefault = Boolean.parseBoolean(def);
		}

		public SendToItem(String[] separated, int i) {
			this(separated[i], separated[i + 1], separated[i + 2]);
		}

		public String toString() {
			return name + " " + id + " " + isDefault;
		}

		public static class Adapter extends BaseAdapter {
			private SendToItem[] mList;
			private Context context;

			public Adapter(Context context, SendToItem[] items) {
				mList = items;
				if (mList == null) {
					throw new InvalidParameterException("Items can't be null");
				}
				this.context = context;
			}

			@Override
			public int getCount() {
				return mList.length;
			}

			@Override
			public Object getItem(int position) {
				return mList[position];
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				TextView tv;
				// Reuses a recycled TextView, or else inflates spinner_item; either way the item's
				// name is shown.
				if (convertView instanceof TextView) {
					tv = (TextView)convertView;
				} else {
					tv = (TextView)((LayoutInflater)context
							.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
							.inflate(R.layout.spinner_item, parent, false);
				}
				tv.setText(mList[position].name);
				return tv;
			}
		}
	}
}
