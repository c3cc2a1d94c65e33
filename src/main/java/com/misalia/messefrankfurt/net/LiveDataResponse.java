/*
 * Parses a live-data JSON reply into element lists for inserting and deleting, plus a timestamp. A
 * full reply is one JSON array read straight into the insert list, leaving the delete list unset.
 * A changes reply is an array of messages, each sorted by its method field into the insert or
 * delete list. fromResponse picks the mode from the request URL and reads the timestamp from the
 * Date header, while the readResponse overloads take the mode as an argument.
 */
package com.misalia.messefrankfurt.net;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.misalia.messefrankfurt.utils.GsonUtils;

import java.io.IOException;
import java.io.Reader;

import okhttp3.Response;

public class LiveDataResponse
{
    public static final String METHOD_CREATE = "create";
    public static final String METHOD_UPDATE = "update";
    public static final String METHOD_DELETE = "delete";

    private long timestamp;
	private ElementList insertList;
	private ElementList deleteList;

    public LiveDataResponse()
    {
    }

    /**
     * The caller supplies the timestamp; the reader is not closed here.
     */
    public boolean readResponse(Reader reader, long timestamp, boolean isChangesResponse)
    {
        this.timestamp = timestamp;
        if( isChangesResponse)
            return readChangesList(reader);
        return readInsertList(reader);
    }

    public boolean readResponse(Response response, boolean isChangesResponse)
    {
        if( response == null || !response.isSuccessful())
            return false;

        try
        {
			// The server's Date header becomes the timestamp, so it follows the server clock
			// rather than the device's.
			timestamp = GsonUtils.getInstance().parseGMTDateTime(response.header("Date"));
			Reader reader = response.body().charStream();

            boolean parsed;
            if( isChangesResponse)
                parsed = readChangesList(reader);
            else
                parsed = readInsertList( reader);

            return parsed;
        }
        catch (ClassCastException e)
        {
            e.printStackTrace();;
        }
        return false;
    }

    private boolean readInsertList(Reader reader)
    {
        insertList = GsonUtils.getInstance().fromJson( reader, ElementList.class);

		return insertList != null;
    }

    /**
     * Both lists are replaced only when the array parses; on failure the earlier lists stay as
     * they were and false is returned.
     */
    private boolean readChangesList(Reader reader)
    {
        JsonArray jsonArray = GsonUtils.getInstance().fromJson( reader, JsonArray.class);
        if( jsonArray != null)
        {
            insertList = new ElementList();
            deleteList = new ElementList();
            for( int i = 0; i < jsonArray.size(); i++)
            {
                addChangeMessage( jsonArray.get(i));
            }
        }
        return jsonArray != null;
    }

    /**
     * Delete messages are stored whole, so the delete list holds full messages rather than their
     * data. Any other method, including a missing one, counts as an insert of its data element; a
     * non-delete message without data is dropped.
     */
    private void addChangeMessage( JsonElement changeMessage)
    {
        String method = GsonUtils.getInstance().getString( changeMessage, "method");
        JsonElement element = GsonUtils.getInstance().getElement( changeMessage, "data");
        if( METHOD_DELETE.equals( method))
            deleteList.add( changeMessage);
        else if( element != null)
            insertList.add( element);
    }

    public ElementList getDeleteList()
    {
        return deleteList;
    }

    public ElementList getInsertList()
    {
        return insertList;
    }

    /**
     * Returns null for a failed HTTP reply or an unparsable body; once the body reader is opened
     * it is closed in every case, success or not.
     */
    public static LiveDataResponse fromResponse( Response response)
    {
        if( response == null || !response.isSuccessful())
            return null;

        Reader reader = null;
        try
        {
            boolean isChangesRequest = RequestFactory.isChangesRequest(response.request());
            long timestamp = GsonUtils.getInstance().parseGMTDateTime(response.header("Date"));
            reader = response.body().charStream();
            LiveDataResponse liveDataResponse = new LiveDataResponse();
            if( liveDataResponse.readResponse(reader, timestamp, isChangesRequest))
            {
                return liveDataResponse;
            }
        }
        catch (ClassCastException e)
        {
            e.printStackTrace();
        }
        finally
        {
            if( reader != null)
            {
                try
                {
                    reader.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    public long getTimestamp()
    {
        return timestamp;
    }
}
