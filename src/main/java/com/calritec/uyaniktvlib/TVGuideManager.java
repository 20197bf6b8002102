/*
 * Keeps the parsed TV guide for all channels and turns it into rows for a program list.
 * loadTVGuideFileFromServer starts a background thread that downloads a zip over HTTP, unpacks it
 * into a private file and then calls processTVGuideXML. That method parses the file with
 * TVGuideSAXParser and replaces the shared channelGuideList. The lookup methods read that list: a
 * binary search over a channel's start times picks the running program, and
 * getGuideItemsListForChannel classifies programs around now as previous, current or next, with
 * day headers between the rows. The channel lookups give null, false or empty results until a
 * guide has been parsed.
 */
package com.calritec.uyaniktvlib;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.calritec.uyaniktvlib.ChannelsSAXParser.Channel;
import com.calritec.uyaniktvlib.TVGuideSAXParser.ChannelGuide;
import com.calritec.uyaniktvlib.TVGuideSAXParser.Program;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class TVGuideManager {

	
	/**
	 * Row contract for the guide list: each item supplies its own view and reports its kind, so
	 * one list can mix day headers and program rows.
	 */
	public interface GuideItem {
		
		/**
		 * Implementations return 0 for headers; for program rows they return the milliseconds
		 * elapsed since the program started, which is negative while it lies ahead.
		 */
		long getDuration();
		
		ItemType getItemType();
		
		/**
		 * Both implementations return the RowType ordinal, so list rows are type 0 and headers are
		 * type 1.
		 */
		int getViewType();
		
		RowType getRowType();
		
		/**
		 * Implementations reuse convertView when it is non-null and inflate a new layout
		 * otherwise, then fill in the text.
		 */
		View getView(LayoutInflater inflater, View convertView);

		/**
		 * true if the item should be selectable
		 */
		boolean isEnabled();
	}
	
	public enum RowType {
		LIST_ITEM, HEADER_ITEM
	}
	
	public enum ItemType {
		PREVIOUS, CURRENT, NEXT
	}
	
	
	/**
	 * Runs the download, unpack and parse sequence off the calling thread, using mContext and
	 * tvGuideFileName from the enclosing manager.
	 */
	private class DownloadTVGuideXmlTask extends Thread {
		
		private String tvGuideUrl;
		
		public DownloadTVGuideXmlTask(String tvGuideUrl) {
			this.tvGuideUrl = tvGuideUrl;
		}
		
		/**
		 * Copies the current zip entry into a private app file. openFileOutput with MODE_PRIVATE
		 * truncates the file first, so each call replaces the previous content.
		 */
		private void extractFile(ZipInputStream in, String outFilename) throws IOException {
			FileOutputStream fileOutput = mContext.openFileOutput(outFilename, Context.MODE_PRIVATE);
			BufferedOutputStream bufferOut = new BufferedOutputStream(fileOutput);
			int bytesRead = -1;
			byte[] buffer = new byte[4096];
			try {
				// Reading stops at -1, which ZipInputStream returns at the end of the current
				// entry, not of the whole zip.
				while ((bytesRead = in.read(buffer)) != -1) {
					bufferOut.write(buffer, 0, bytesRead);
				}
			} finally {
				// Closing the buffered stream flushes it and closes the file; the zip stream stays
				// open for the next entry.
				bufferOut.close();
			}
		}

		public void run() {
			Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
			InputStream inputStream;
			try {
				inputStream = downloadTVGuide(tvGuideUrl);
				// try-with-resources closes the zip stream, and with it the HTTP stream, even when
				// reading fails.
				try (ZipInputStream zipIs = new ZipInputStream(inputStream)) {
					ZipEntry zEntry = null;
					// Every non-directory entry is written to the same file name, so when the zip
					// holds several entries only the last one remains. It is written beside the
					// guide and takes its place only once the whole zip has been read.
					while ((zEntry = zipIs.getNextEntry()) != null) {
						if (!zEntry.isDirectory()) {
							extractFile(zipIs, tvGuideFileName + ".part");
						}
						zipIs.closeEntry();
					}
				}
				new File(mContext.getFilesDir(), tvGuideFileName + ".part").renameTo(new File(mContext.getFilesDir(), tvGuideFileName));
			} catch (Exception e) {
				Log.e("TVGuideManager:DownloadTVGuideXmlTask:doInBackground", e.toString());
			}
			// This also runs after a failed download, so a guide file already stored, if any, is
			// parsed again.
			processTVGuideXML();
		}
		
	}
	
	/**
	 * Summary of one favourite channel: its image, guide name, display name, address, and the
	 * running program's start time and title, all held as strings.
	 */
	public class DetailedChannelGuideInfo {
		private String chImage;
		private String chName;
		private String chTVGuide;
		private String chAddress;
		private String currentProgramTime;
		private String currentProgramName;
		
		public DetailedChannelGuideInfo(String chImage, String chTVGuide, String chName, String chAddress, String currentProgramTime, String currentProgramName) {
			this.chImage = chImage;
			this.chTVGuide = chTVGuide;
			this.chName = chName;
			this.chAddress = chAddress;
			this.currentProgramTime = currentProgramTime;
			this.currentProgramName = currentProgramName;
		}
		
		public String getChannelAddress() {
			return chAddress;
		}
		public String getChannelImage() {
			return chImage;
		}
		public String getChannelName() {
			return chName;
		}
		public String getChannelTVGuide() {
			return chTVGuide;
		}
		
		public String getCurrentProgramName() {
			return currentProgramName;
		}
		public String getCurrentProgramTime() {
			return currentProgramTime;
		}
		
		
	}
	
	/**
	 * Pairs a parsed program with its previous, current or next classification while
	 * getGuideItemsListForChannel builds its rows.
	 */
	public class DetailedProgram {
		ItemType itemType;
		Program program;
		
		public DetailedProgram(Program program, ItemType itemType) {
			this.program = program;
			this.itemType = itemType;
		}
		
		public ItemType getItemType() {
			return itemType;
		}
		
		public Program getProgram() {
			return program;
		}
	}
	
	/**
	 * Day separator row, which is never selectable.
	 */
	public class GuideHeader implements GuideItem {
		private String name;
		
		public GuideHeader(String name) {
			this.name = name;
		}

		@Override
		public long getDuration() {
			return 0;
		}

		@Override
		public ItemType getItemType() {
			// Because headers report NEXT, getCurrentItemIndex never stops on a header and
			// getPreviousCurrentItemIndex steps over it.
			return ItemType.NEXT;
		}

		@Override
		public RowType getRowType() {
			return RowType.HEADER_ITEM;
		}

		@Override
		public View getView(LayoutInflater inflater, View convertView) {
			if (null == convertView) {
				convertView = inflater.inflate(R.layout.item_guide_header, null);
			}
			TextView separator = convertView.findViewById(R.id.separator);
			separator.setText(name);
			return convertView; 

		}

		@Override
		public int getViewType() {
			return RowType.HEADER_ITEM.ordinal();
		}

		@Override
		public boolean isEnabled() {
			return false;
		}
		
	}
	
	/**
	 * One program row, showing its HH:mm start time and title, coloured by its classification.
	 */
	public class ListGuideItem implements GuideItem {
		private final String strTime;
		private final String strName;
		/**
		 * Program start in epoch milliseconds, used by getDuration.
		 */
		private long unixTime;
		private ItemType itemType;
		
		public ListGuideItem(String strTime, String strName, ItemType itemType, long unixTime) {
			this.strTime = strTime;
			this.strName = strName;
			this.itemType = itemType;
			this.unixTime = unixTime;
		}

		public long getDuration() {
			// Example: a program that started 90000 ms ago gives 90000, and one starting 60000 ms
			// from now gives -60000.
			return UtilsManager.currentTimeMillis() - unixTime;
		}
		
		public String getName() {
			return strName;
		}
		
		public ItemType getItemType() {
			return itemType;
		}
		
		public RowType getRowType() {
			return RowType.LIST_ITEM;
		}
		
		public String getTime() {
			return strTime;
		}
		
		public View getView(LayoutInflater inflater, View convertView) {
			View view;
			if (convertView == null) {
				// isBox chooses between two row layouts; both must contain list_content_time and
				// list_content_name.
				view = inflater.inflate((isBox ? R.layout.tvguide_list_row_box : R.layout.item_guide_list), null);
			} else {
				view = convertView;
			}
			
			TextView time = view.findViewById(R.id.list_content_time);
			TextView name = view.findViewById(R.id.list_content_name);

			time.setText(strTime);
			name.setText(strName);
			
			int color;
			ItemType itemType = getItemType();
			// Every branch sets both text colours, because a recycled view keeps the colours of
			// the row it showed before.
			if (itemType == ItemType.CURRENT) {
				color = (isBox ? Color.parseColor("#dae70b") : Color.parseColor("#04e142")); // highlight color for current item
				name.setTextColor(color);
				time.setTextColor(Color.parseColor("#ffffff"));
			} else if (itemType == ItemType.NEXT) {
				color = Color.parseColor("#cbcbcb"); // gray color for next item
				name.setTextColor(color);
				time.setTextColor(color);
			} else if (itemType == ItemType.PREVIOUS) {
				color = Color.parseColor("#ffffff");
				name.setTextColor(color);
				time.setTextColor(color);
			}
			return view;
		}

		public int getViewType() {
			return RowType.LIST_ITEM.ordinal();
		}

		public boolean isEnabled() {
			// Only upcoming programs are disabled; previous and current rows can be selected.
			return itemType != ItemType.NEXT;
		}
	}

	
	private final String tvGuideUrl;
	private String tvGuideFileName;
	
	private Context mContext;
	
	/**
	 * Selects the box row layout and its highlight colour in ListGuideItem.
	 */
	private boolean isBox;
	
	/**
	 * Written by the download thread through processTVGuideXML and read by the lookup methods;
	 * volatile makes a newly parsed list visible to other threads. It is null until the first
	 * parse and becomes null when a parse fails.
	 */
	volatile ArrayList<ChannelGuide> channelGuideList;
	
	/**
	 * Single shared manager, created by getInstance.
	 */
	private static TVGuideManager _instance;

	private TVGuideManager(Context context, String tvGuideUrl, boolean isBox) {		
		this.mContext = context;
		this.isBox = isBox;
		this.tvGuideUrl = tvGuideUrl;
		// The download writes the guide under getFilesDir() with this resource name, and
		// processTVGuideXML reads it from there.
		this.tvGuideFileName = context.getString(R.string.tvguide_file_name);
	}
	
	/**
	 * Guide times are epoch seconds as text; for example "90" gives a Date 90000 ms after the
	 * epoch. Text that is not a number is logged and yields null.
	 */
	private Date convertToDate(String anyTime) {
		Date date = null;
		try {
			long unixSeconds = Long.parseLong(anyTime);
			date = new Date(unixSeconds*1000L);
		} catch (Exception e) {
			Log.e("TVGuideManager:convertToDate", e.toString());
		}
        return date;
	}
	
	private String formattedDateWithHourMin(Date date) {
		String hourMin = null;
        try {

            // Uses the 24-hour clock, so 7:05 pm becomes 19:05.
            SimpleDateFormat hoursFormat = new SimpleDateFormat("HH:mm", Locale.ENGLISH);
            hourMin = hoursFormat.format(date);

        } catch (Exception e) {
        	Log.e("TVGuideManager:formattedDateWithHourMin", e.toString());
        }
        return hourMin;
	}
	
	private String formattedDateWithMonthDay(Date date) {
		String monthDay = null;
        try {

            // Full weekday, short month name and day number in English;
            // getGuideItemsListForChannel starts a new header whenever this text changes.
            SimpleDateFormat monthDayFormat = new SimpleDateFormat("EEEE, MMM d", Locale.ENGLISH);
            monthDay = monthDayFormat.format(date);

        } catch (Exception e) {
        	Log.e("TVGuideManager:formattedDateWithMonthDay", e.toString());
        }
        return monthDay;
	}
	
	/**
	 * Only the first call builds the manager; later calls return that manager and ignore their
	 * arguments.
	 */
	public static TVGuideManager getInstance(Context context, String tvGuideUrl, boolean isBox) {	
		if (_instance == null) {
			_instance = new TVGuideManager(context, tvGuideUrl, isBox);
		}	
		return _instance;
	}
	
	private long timeIntervalSinceNow(Date referenceDate) {
		long now = UtilsManager.currentTimeMillis();
		// In milliseconds: positive while the reference time lies in the future, negative once it
		// has passed.
		return referenceDate.getTime() - now;
	}

	/**
	 * Expects programs sorted by ascending start time, and returns the one that has started while
	 * its successor in the range has not. Example: starts at 18:00, 19:00 and 20:00 with now at
	 * 19:30 give range 0..2 and mid 1; it started 30 minutes ago and its successor starts in 30
	 * minutes, so the 19:00 program is returned. Returns null for an empty range, when every
	 * program lies ahead, or when a checked time cannot be parsed.
	 */
	public TVGuideSAXParser.Program binarySearchCurrentProgram(ArrayList<Program> programs, int startPos, int endPos) {
		if (startPos > endPos) {
			return null;
		} else {
			Date date = null;
			int midpos = (startPos + endPos) / 2;
			Program midValue = programs.get(midpos);
			date = convertToDate(midValue.getTime());
			if (date == null) {
				return null;
			}
			long timeInterval = timeIntervalSinceNow(date);
			if (timeInterval == 0) {
				return midValue;
			} else if (timeInterval > 0) {
				// Mid has not started yet, so the running program, if any, lies to its left.
				return binarySearchCurrentProgram(programs, startPos, midpos-1);
			} else {
				// Mid has started, and it is current unless the next program has started too.
				if (midpos+1 <= endPos) {
					Program nextValue = programs.get(midpos+1);
					date = convertToDate(nextValue.getTime());
					if (date == null) {
						return null;
					}
					timeInterval = timeIntervalSinceNow(date);
					if (timeInterval > 0) {
						// currentProgram
						return midValue;
					}
					return binarySearchCurrentProgram(programs, midpos+1, endPos);
				} else {
					// Mid is the last in range and has started, so it is treated as still running.
					return midValue;	
				}
			}
		}
	}
	
	/**
	 * The caller owns the returned stream and must close it.
	 */
	protected InputStream downloadTVGuide(String url) throws IOException {
        URL urlLink;
        HttpURLConnection urlConnection;

        /**
         * Allow 15 seconds to connect to the server
         */
        final int TIMEOUT_CONNECTION = 15000;

        /**
         * Wait 10 seconds for data to come back.
         */
        final int TIMEOUT_SOCKET = 10000;

        urlLink = new URL(url);
        urlConnection = (HttpURLConnection) urlLink.openConnection();
        urlConnection.setReadTimeout(TIMEOUT_SOCKET);
        urlConnection.setConnectTimeout(TIMEOUT_CONNECTION);
        urlConnection.setRequestMethod("GET");
        urlConnection.setDoInput(true);
        urlConnection.connect();
        return urlConnection.getInputStream();
    }
	
	/**
	 * Returns the position of the first CURRENT item, or 0 when there is none; that result looks
	 * the same as a current item at position 0.
	 */
	public int getCurrentItemIndex(ArrayList<GuideItem> programs) {
		int index = 0;
		for (GuideItem item : programs) {
			if (item.getItemType() == ItemType.CURRENT) {		
				return index;
			}
			index++;
		}
		return 0;
	}
	
	/**
	 * Uses an exact, case-sensitive name match. An unknown channel leaves programs null and the
	 * search range empty, so null is returned; null is also returned when no guide has been
	 * parsed.
	 */
	public TVGuideSAXParser.Program getCurrentProgramForChannel(String channelName) {
		Program currentProgram = null;
		try {
			ArrayList<Program> programs = null;
			for (ChannelGuide channelGuide : channelGuideList) {
				if (channelGuide.getName().equals(channelName)) {
					programs = channelGuide.getProgramsList();
					break;
				}
			}

			int lastPos = -1;
			if (programs != null) {
				lastPos = programs.size() - 1;
			}
			
			currentProgram = binarySearchCurrentProgram(programs, 0, lastPos);

		} catch(Exception ex) {
			Log.e("TVGuideManager:getCurrentProgramNameForChannel", ex.toString());
			return null;
		}
		return currentProgram;
	}
	
	/**
	 * Builds one entry for each favourite visible channel that has a name and a matching guide;
	 * other channels are left out. Time and title stay empty strings when no program is running.
	 */
	public ArrayList<DetailedChannelGuideInfo> getDetailedChannelGuideList() {
		ArrayList<DetailedChannelGuideInfo> details = new ArrayList<DetailedChannelGuideInfo>();

		ArrayList<Channel> channels = ChannelListManager.getInstance(mContext).getFavoriteVisibleChannels();
		for (Channel channel : channels) {
			String chName = channel.getName();
			if (chName == null) {
				continue;
			}
			ChannelGuide channelGuide = getGuideForChannel(chName);
			if (channelGuide != null) {
				ArrayList<Program> programs = channelGuide.getProgramsList();
				int endPos = 0;
				if (programs != null) {
					endPos = programs.size();
				}
				// Gives the last index, or -1 for a missing list, so the search returns null at
				// once.
				endPos = endPos - 1;
				Program currentProgram = binarySearchCurrentProgram(programs, 0, endPos);
				
				String chTime = "";
				String chProgram = "";
				if (currentProgram != null) {
					Date date = convertToDate(currentProgram.getTime());
					chTime =  formattedDateWithHourMin(date);
					chProgram = currentProgram.getName();
				}
				
				// Argument order follows the constructor, so the guide name goes to chTVGuide and
				// channel.getChName() goes to chName.
				DetailedChannelGuideInfo detail = new DetailedChannelGuideInfo(channel.getImage(), chName, channel.getChName(),
						channel.getAddress(), chTime, chProgram);
				details.add(detail);
			}
		}
		return details;
	}
	
	/**
	 * Case-insensitive match, unlike the exact match in the other lookups; the first matching
	 * guide is returned.
	 */
	ChannelGuide getGuideForChannel(String chName) {
		if (channelGuideList != null) {
			for (ChannelGuide channelGuide : channelGuideList) {
				if (channelGuide.getName().equalsIgnoreCase(chName)) {
					return channelGuide;
				}
			}
		}
		return null;
	}
	
	/**
	 * Returns rows for programs that start no more than interval milliseconds before now, or that
	 * are still running inside that window, with each day's rows preceded by a header. Any
	 * exception, including a guide that was never parsed, ends the build and returns the rows
	 * added so far.
	 */
	public ArrayList<GuideItem> getGuideItemsListForChannel(String channelName, long interval) {
		//  Prepare list guide items
		ArrayList<GuideItem> guideItems = new ArrayList<GuideItem>();
		try {
			ArrayList<Program> programs = null;
			for (ChannelGuide channelGuide : channelGuideList) {
				if (channelGuide.getName().equals(channelName)) {
					programs = channelGuide.getProgramsList();
					break;
				}
			}

			ArrayList<DetailedProgram> detailedPrograms = new ArrayList<DetailedProgram>();
			int end = 0;
			if (programs != null) {
				end = programs.size();
			}
			
			// midValue is the program being classified; a non-null date means the next program's
			// start has already been read into intervalEnd.
			Program midValue = null;
			Date date = null;
			long intervalEnd = 0;
			for (int ii = 0; ii < end; ii++) {
				long intervalStart;
				Program nextProgram;
				if (midValue != null && date != null) {
					// start of this program was already read as the end of the previous one
					intervalStart = intervalEnd;
					nextProgram = null;
					date = null;
				} else {
					Program program = programs.get(ii);
					Date startDate = convertToDate(program.getTime());
					if (startDate == null) {
						continue;
					}
					intervalStart = timeIntervalSinceNow(startDate);
					nextProgram = midValue;
					midValue = program;
				}
				// The program started inside the window or lies ahead. Example with interval
				// 3600000 and now at 20:00: a 19:30 start gives -1800000, which passes. If the
				// next program starts at 20:15, intervalEnd is 900000 and the row is CURRENT;
				// otherwise it is PREVIOUS.
				if (intervalStart >= -interval) {
					ItemType itemType = ItemType.PREVIOUS;
					if (intervalStart <= 0) {
						// The last program has no successor, so once it has started it counts as
						// current.
						if (ii == programs.size()-1) {
							itemType = ItemType.CURRENT;
						} else {
							nextProgram = programs.get(ii+1);
							date = convertToDate(nextProgram.getTime());
							if (date != null) {
								intervalEnd = timeIntervalSinceNow(date);
								if (intervalEnd > 0) {
									itemType = ItemType.CURRENT;
								}
							}							
						}
					} else {
						itemType = ItemType.NEXT;
					}
					detailedPrograms.add(new DetailedProgram(midValue, itemType));
					// Carries the successor just read into the next pass, where date lets its
					// start time be reused.
					midValue = nextProgram;
				} else if (ii < programs.size()-1) {
					Program program = programs.get(ii+1);
					date = convertToDate(program.getTime());
					if (date != null) {
						intervalEnd = timeIntervalSinceNow(date);
						if (intervalEnd > -interval) {
							// started before the interval but still running inside it
							ItemType itemType = ItemType.PREVIOUS;
							if (intervalStart <= 0) {
								if (ii == programs.size()-1) {
									itemType = ItemType.CURRENT;
								} else if (intervalEnd > 0) {
									itemType = ItemType.CURRENT;
								}
							} else {
								itemType = ItemType.NEXT;
							}
							detailedPrograms.add(new DetailedProgram(midValue, itemType));
						}
					}
					// The next program becomes midValue, and its start is reused on the next pass
					// if it parsed.
					midValue = program;
				} else {
					// This is the last program and it started before the window, so it gets no
					// row.
					midValue = nextProgram;
				}
			}

			String previousDate = null;
            for (Iterator<DetailedProgram> iterator = detailedPrograms.iterator(); iterator.hasNext();) {
				DetailedProgram detailedProgram = iterator.next();
				Date programDate = convertToDate(detailedProgram.getProgram().getTime());
				String monthDay = formattedDateWithMonthDay(programDate);
				// A header goes before the first row and before any row that falls on a different
				// day from the row before it.
				if (previousDate == null || !monthDay.equals(previousDate)) {
					GuideHeader guideHeader = new GuideHeader(monthDay);
					guideItems.add(guideHeader);
					previousDate = monthDay;
				}
				Date date1 = convertToDate(detailedProgram.getProgram().getTime());
				ListGuideItem listGuideItem = new ListGuideItem(formattedDateWithHourMin(date1), detailedProgram.getProgram().getName(), 
						detailedProgram.getItemType(), date1.getTime());
				guideItems.add(listGuideItem);
			}

		} catch (Exception ex) {
			Log.e("TVGuideManager:getGuideItemsListForChannel", ex.toString());
		}
		return guideItems;
	}
	
	/**
	 * Walks back from the current item to the nearest PREVIOUS row, stepping over headers because
	 * they report NEXT. Example: header, previous, header, current gives index 3, steps to 2 and
	 * stops at 1. Stops at 0 when no earlier row is previous.
	 */
	public int getPreviousCurrentItemIndex(ArrayList<GuideItem> mListGuideItems) {
		int currentItemIndex = getCurrentItemIndex(mListGuideItems);
		while (currentItemIndex > 0) {
			if (mListGuideItems.get(currentItemIndex).getItemType() != ItemType.PREVIOUS) {
				currentItemIndex--;
	        } else {
	        	break;
	        }
		}
		return currentItemIndex;
	}
	
	/**
	 * Uses an exact name match, and returns false until a guide has been parsed.
	 */
	public boolean isTVGuideExistForChannel(String channelName) {
		boolean ret = false;
		if (channelGuideList != null) {
			for (ChannelGuide channelGuide : channelGuideList) {
				if (channelGuide.getName().equals(channelName)) {
					ret = true;
					break;
				}
			}
		}
		return ret;
	}
	
	/**
	 * Returns at once; the list is replaced later on the download thread.
	 */
	public void loadTVGuideFileFromServer() {
		DownloadTVGuideXmlTask task = new DownloadTVGuideXmlTask(tvGuideUrl);
		task.start();
	}
	
	public void processTVGuideXML() {
		File file = new File(mContext.getFilesDir(), tvGuideFileName);
		if (file.isFile()) {
			try {
				BufferedInputStream bufferIn = null;
				TVGuideSAXParser tvGuideSAXParser = null;
				bufferIn = new BufferedInputStream(new FileInputStream(file));
				tvGuideSAXParser = new TVGuideSAXParser();
				// The whole list is replaced in one assignment, so readers see either the old
				// guide or the new one; a failed parse returns null and clears it.
				channelGuideList = tvGuideSAXParser.parseTVGuide(bufferIn);
				bufferIn.close();
			} catch (Exception e) {
				Log.e("ChannelList:processChannelsXML", e.toString());
			}
		}
	}

}
