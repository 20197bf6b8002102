/*
 * Keeps three channel lists as one shared instance. The first holds channels parsed from the
 * channels XML file in the app's files directory. The second is the user's ordered favorites,
 * saved to a private file by Java serialization. The third is the subset of favorites whose
 * invisible flag is 0. Construction loads the saved favorites and then builds the visible list;
 * when no favorites were saved, that step parses the XML and merges it in. UpdateChannelsList
 * repeats parse, merge and rebuild in that order, and favorites are matched to parsed channels by
 * channel name ignoring case, through Channel.equals.
 */
package com.calritec.uyaniktvlib;

import android.content.Context;
import android.util.Log;

import com.calritec.uyaniktvlib.ChannelsSAXParser.Channel;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;

@SuppressWarnings("JavaDoc")
public class ChannelListManager 
{
    private Context mContext;

    /**
     * Created on the first getInstance call and then reused, so contexts passed to later calls are
     * ignored.
     */
    private static ChannelListManager _instance;

    /**
     * Replaced by each processChannelsXML run. It becomes null when the parser fails, and
     * updateFavoriteList then skips merging.
     */
    private ArrayList<Channel> channelsList;
    /**
     * Holds every favorite, hidden ones included. Its order is the display order, and it is the
     * list written to the favorites file.
     */
    private ArrayList<Channel> favoritesList;
    /**
     * Holds the same Channel objects as favoritesList, in the same order, limited to those with
     * invisible == 0.
     */
    private ArrayList<Channel> visibleFavoritesList;

    public static ChannelListManager getInstance(Context context) 
    {
        if (_instance == null) 
        {
            _instance = new ChannelListManager(context);
        }

        return _instance;
    }

    private ChannelListManager(Context context)
    {
        mContext = context;
        initChannelLists();
    }

    private void initChannelLists()
    {
        channelsList = new ArrayList<>();
        favoritesList = new ArrayList<>();

        // Loading must come first. If no favorites were read, populateVisibleFavoritesList sees
        // zero entries and builds them from the XML.
        loadFavoriteListFromFile();
        populateVisibleFavoritesList();
    }

    /* Favorite Channel Lists methods
    ----------------------------------------------------------------------------------------------*/
    // Loads favorite list items from the favorites file
    @SuppressWarnings("unchecked")
    private void loadFavoriteListFromFile() 
    {
        String favoritesListFileName = mContext.getString(R.string.favorites_file_name);
        File favoritesListFile = mContext.getFileStreamPath(favoritesListFileName);

        try 
        {
            // When the file is missing, or reading or casting fails, favoritesList stays as the
            // empty list made in initChannelLists.
            if (favoritesListFile.exists()) 
            {
                FileInputStream fis = mContext.openFileInput(favoritesListFileName);
                try
                {
                    ObjectInputStream ois = new ObjectInputStream(fis);
                    favoritesList = (ArrayList<Channel>) ois.readObject();
                }
                finally
                {
                    fis.close();
                }
            }
        } 
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Copies every parsed channel, in XML order, with no duplicate check. It is reached only when
     * favoritesList is empty.
     */
    private void populateFavoriteList()
    {
        if (channelsList != null)
        {
            int channelsListCount = channelsList.size();

            for (int i = 0; i < channelsListCount; i++)
            {
                Channel channel = channelsList.get(i);
                favoritesList.add(channel);
            }

            writeFavoriteListToFile();
        }
    }

    private void processChannelsXML()
    {
        // When this file is absent, channelsList keeps whatever it held before.
        File channelsXMLFile = new File(mContext.getFilesDir(), mContext.getString(R.string.channels_file_name));

        if (channelsXMLFile.isFile())
        {
            InputStream is = null;
            ChannelsSAXParser parser;

            try
            {
                is = new BufferedInputStream(new FileInputStream(channelsXMLFile));

                parser = new ChannelsSAXParser();
                // Passing true drops channels whose Type is "1". On a parse error the parser
                // returns null, and that null is stored here.
                channelsList = parser.parseChannelsXML(is, true);
                is.close();
            }
            catch (Exception ex)
            {
                Log.e("ChannelList:processChannelsXML", ex.toString());
            }
        }
    }
    // Records are checked to update channel list and favorite channel list
    private void updateFavoriteList()
    {
        if (channelsList != null && favoritesList != null)
        {
            // When favorites are empty, they are filled with a straight copy of the parsed
            // channels instead of the merge below.
            if (favoritesList.size() == 0)
            {
                populateFavoriteList();
                return;
            }

            Channel channel;
            int channelCount = channelsList.size();

            for (int i = 0; i < channelCount; i++)
            {
                channel = channelsList.get(i);

                // For example, favorites [A, B] and channels [B, C with Subs YES, D] become [C, A,
                // B, D] after this loop. The removal pass then drops A, leaving [C, B, D].
                if (!favoritesList.contains(channel))
                {
                    String subs = channel.getSubs();
                    // New subscription channels are added to the top of the list
                    if (subs != null && subs.equalsIgnoreCase("YES"))
                    {
                        favoritesList.add(0, channel);
                    }
                    else
                    {
                        favoritesList.add(channel);
                    }
                }
                else
                {
                    // The freshly parsed object replaces the stored one, so its new fields take
                    // effect. The user's hidden flag is copied over first, and the position is
                    // kept.
                    int pos = favoritesList.indexOf(channel);
                    int invisible = favoritesList.get(pos).getInvisible();

                    channel.setInvisible(invisible);
                    favoritesList.set(pos, channel);
                }
            }

            // The list is saved here and saved again below only if stale entries were removed.
            writeFavoriteListToFile();

            // Declare an arraylist to temporarily store the removed channel items
            ArrayList<Channel> removedItemsList = new ArrayList<>();
            // Stale entries are only collected in this pass. Removing them here would shift the
            // indices that this loop reads by.
            int favoritesCount = favoritesList.size();
            for (int j = 0; j < favoritesCount; j++)
            {
                channel = favoritesList.get(j);
                if (!channelsList.contains(channel))
                {
                    removedItemsList.add(channel);
                }
            }
            // Removes the collected items from the favorites list
            channelCount = removedItemsList.size();
            for (int iy = 0; iy < channelCount; iy++)
            {
                channel = removedItemsList.get(iy);
                favoritesList.remove(channel);
            }

            // At this point channelCount holds the number of removed favorites, not the number of
            // channels.
            if (channelCount > 0)
            {
                writeFavoriteListToFile();
            }
        }
    }

    /**
     * Serializes the whole favoritesList. Errors are printed, and the in-memory list is left as it
     * was.
     */
    private void writeFavoriteListToFile()
    {
        String favoritesFileName = mContext.getString(R.string.favorites_file_name);
        File favoritesFile = mContext.getFileStreamPath(favoritesFileName);

        try
        {
            if (favoritesFile.exists() || favoritesFile.createNewFile())
            {
                // MODE_PRIVATE replaces the earlier contents, so the file holds only the latest
                // list written.
                FileOutputStream fos = mContext.openFileOutput(favoritesFileName, Context.MODE_PRIVATE);
                ObjectOutputStream oos = new ObjectOutputStream(fos);
                oos.writeObject(favoritesList);
                fos.close();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /* Public Access Methods
    ----------------------------------------------------------------------------------------------*/
    public void UpdateChannelsList()
    {
        // Parse, merge and rebuild must run in this order, since each step reads what the previous
        // one produced.
        processChannelsXML();
        updateFavoriteList();
        populateVisibleFavoritesList();
    }
    // Returns channel index from the favorite list given by the name of the channel
    public int getFavoriteChannelIndex(String chName)
    {
        // Compares names exactly and with case, unlike Channel.equals. Returns -1 when no favorite
        // has that name.
        int favListCount = favoritesList.size();

        for (int i = 0; i < favListCount; i++)
        {
            Channel favorite = favoritesList.get(i);

            if (favorite.getChName().equals(chName))
                return i;
        }

        return -1;
    }
    // Returns the favorite list of channels
    public ArrayList<Channel> getFavoriteChannels() 
    {
        // Returns the live list, so changes made through it alter the manager's state without
        // being written to the file.
        return favoritesList;
    }
    // Returns the favorite list of channels that visible to the user
    public ArrayList<Channel> getFavoriteVisibleChannels() 
    {
        return visibleFavoritesList;
    }
    // Returns the channel from the visible favorite channel list given by the index
    public Channel getVisibleChannel(int index)
    {
        // The index is a position in the visible list, not in the full favorites list.
        return visibleFavoritesList.get(index);
    }
    // Fills up the favorites list which shows to the user
    public void populateVisibleFavoritesList()
    {
        if (visibleFavoritesList == null)
        {
            visibleFavoritesList = new ArrayList<>();
        }
        else
        {
            visibleFavoritesList.clear();
        }

        int favListCount = favoritesList.size();

        // With no favorites yet, the channel XML is parsed and merged first. This is how a list is
        // built when nothing was saved.
        if (favListCount == 0)
        {
            processChannelsXML();
            updateFavoriteList();
            favListCount = favoritesList.size();
        }

        for (int i = 0; i < favListCount; i++)
        {
            Channel favorite = favoritesList.get(i);

            // An invisible value of 0 means shown; setFavoriteChannelVisible stores 1 for hidden.
            if (favorite.getInvisible() == 0)
                visibleFavoritesList.add(favorite);
        }
    }
    // Sets the visibility property of the chosen channel favorite from the channel menu
    public void setFavoriteChannelVisible(int itemIndex, boolean isVisible)
    {
        // itemIndex is a position in the full favorites list. The visible list is not rebuilt
        // here, so it shows the change only after populateVisibleFavoritesList runs.
        Channel favChannel = favoritesList.get(itemIndex);
        favChannel.setInvisible(isVisible ? 0 : 1);
        favoritesList.set(itemIndex, favChannel);
        writeFavoriteListToFile();
    }
    // Changes channels positions
    public void swapItems(int firstItemIndex, int secondItemIndex)
    {
        // Get the channel names chosen by the user from the channels lists
        String first = getVisibleChannel(firstItemIndex).getChName();
        String second = getVisibleChannel(secondItemIndex).getChName();
        // Find the indices of the chosen channels in the favorites list
        int first_adapterPosition = getFavoriteChannelIndex(first);
        int second_adapterPosition = getFavoriteChannelIndex(second);
        // Swaps the indices in the favorites list
        Collections.swap(favoritesList, first_adapterPosition, second_adapterPosition);
        writeFavoriteListToFile();
        // The visible list is rebuilt so that its order follows the new favorites order.
        populateVisibleFavoritesList();
    }
    //  Returns the count of the channels that is set to be visible to the user
    public int visibleChannelsCount()
    {
        // Returns 0 before the visible list has been built.
        return visibleFavoritesList != null ? visibleFavoritesList.size() : 0;
    }
}
