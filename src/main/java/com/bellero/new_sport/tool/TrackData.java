/*
 * Keeps GPS tracks as lists of "latitude,longitude" strings keyed by name, in a process-wide
 * singleton that is saved to and restored from a serialized file in the external cache directory.
 * loadTrack replaces the singleton with the stored object when one can be read. getTrack parses a
 * track back into LatLng points. writeData adds a track to the singleton's map and rewrites the
 * whole file. getInstance must run before writeData, which writes into the singleton rather than
 * into the object it is called on.
 */
package com.bellero.new_sport.tool;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class TrackData implements Serializable {
	private static final long serialVersionUID = -2131266647317116238L;
	private static final String FILE_NAME = "track.cer";
	protected static TrackData mTrackData = null;
    private Map<String, ArrayList<String>> mTracks = new HashMap<String, ArrayList<String>>();

    public static TrackData getInstance() {
        if (mTrackData == null) {
            mTrackData = new TrackData();
        }
        return mTrackData;
    }



	@SuppressWarnings("resource")
	public void loadTrack(Context mContext) {
		File mCacheDir = mContext.getExternalCacheDir();
		File dir = new File(mCacheDir + "/sportapp");
		if (!dir.exists()) {
			dir.mkdir();
		}
		File file = new File(mCacheDir + "/sportapp/" + FILE_NAME);
		// An empty file is created so that the stream can open. Reading an empty file then throws
		// an EOFException, which the IOException branch logs, and the singleton stays as it was.
		if (!file.exists()) {
			try {
				file.createNewFile();
			} catch (IOException e) {
			}
		}
		try (FileInputStream fin = new FileInputStream(file)) {
			// Only the four classes that a saved TrackData graph contains are resolved. Any other
			// class name in the stream throws InvalidClassException, which the IOException branch
			// logs.
			ObjectInputStream is = new ObjectInputStream(fin) {
				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
					String name = desc.getName();
					if (!name.equals(TrackData.class.getName())
							&& !name.equals(HashMap.class.getName())
							&& !name.equals(ArrayList.class.getName())
							&& !name.equals(String.class.getName())) {
						throw new InvalidClassException(name, "Unexpected class in track data");
					}
					return super.resolveClass(desc);
				}
			};
			Object data = is.readObject();
			if (data instanceof TrackData) {
				mTrackData = (TrackData) data;
			}
			is.close();
			fin.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}

	}

	public ArrayList<LatLng> getTrack(String key) {
		if (mTracks.containsKey(key)) {
			ArrayList<LatLng> list = new ArrayList<LatLng>();
			for (int i = 0; i < mTracks.get(key).size(); i++) {
				// Each entry is split on its comma. For example, "22.3,114.1" becomes LatLng(22.3,
				// 114.1).
				String[] loc = mTracks.get(key).get(i).split(",");
				list.add(new LatLng(Double.parseDouble(loc[0]), Double.parseDouble(loc[1])));
			}
			return list;
		} else {
			return null;
		}
	}

	@SuppressWarnings("resource")
	public void writeData(Context mContext, String key, ArrayList<LatLng> list) {
		File mCacheDir = mContext.getExternalCacheDir();
		File dir = new File(mCacheDir + "/sportapp");
		if (!dir.exists()) {
			dir.mkdir();
		}
		File file = new File(mCacheDir + "/sportapp/" + FILE_NAME);
		if (!file.exists()) {
			try {
				file.createNewFile();
			} catch (IOException e) {
			}
		}
		ArrayList<String> listString = new ArrayList<String>();
		if (mTracks != null) {
			for (int i = 0; i < list.size(); i++) {
				listString.add(Double.toString(list.get(i).latitude) + "," + Double.toString(list.get(i).longitude));
			}
		}
		// The track is stored in the singleton's map even when this method is called on another
		// instance. A put with an existing key replaces that track.
		mTrackData.mTracks.put(key, listString);

		try (FileOutputStream fos = new FileOutputStream(file)) {
			ObjectOutputStream oos = new ObjectOutputStream(fos);
			oos.writeObject(mTrackData);
			oos.flush();
			oos.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
