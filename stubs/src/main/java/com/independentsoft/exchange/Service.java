// Stand-in for the mail server web-service client: keeps created items, their attachments and sent messages per folder in memory.
package com.independentsoft.exchange;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** Not final: callers may wrap it in a subclass proxy. */
public class Service {

    /** The items created and not yet sent, by id. Guards the folders as well. */
    private static final Map<String, Message> ITEMS = new HashMap<>();
    private static final Map<StandardFolder, List<Message>> FOLDERS = new EnumMap<>(StandardFolder.class);

    private String url;
    private int connectTimeout;
    private int readTimeout;
    private String username;
    private String password;
    private OAuthToken oAuthToken;
    private String requestServerVersion;

    public Service() {
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    public void setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setOAuthToken(OAuthToken oAuthToken) {
        this.oAuthToken = oAuthToken;
    }

    public void setRequestServerVersion(String requestServerVersion) {
        this.requestServerVersion = requestServerVersion;
    }

    /** The messages in the folder. */
    public List<Message> getFolder(StandardFolderId folderId, ShapeType shape) throws ServiceException {
        checkAccess();
        return getFolderItems(folderId.getFolder());
    }

    /** Saves the message in the drafts folder. */
    public ItemId createItem(Message message) throws ServiceException {
        checkAccess();
        synchronized (ITEMS) {
            message.id = UUID.randomUUID().toString();
            message.changeKey = UUID.randomUUID().toString();
            ITEMS.put(message.id, message);
            FOLDERS.computeIfAbsent(StandardFolder.DRAFTS, f -> new ArrayList<>()).add(message);
            return new ItemId(message.id, message.changeKey);
        }
    }

    /** Adds the attachment to the item, which gets a new change key. */
    public AttachmentId createAttachment(FileAttachment attachment, ItemId parent) throws ServiceException {
        checkAccess();
        synchronized (ITEMS) {
            Message message = findItem(parent);
            message.attachments.add(attachment);
            message.changeKey = UUID.randomUUID().toString();
            return new AttachmentId(message.changeKey);
        }
    }

    /** Sends the item: it leaves the drafts, and a copy goes to the save folder if asked for. */
    public void send(ItemId itemId, boolean saveCopy, StandardFolderId saveFolder) throws ServiceException {
        checkAccess();
        synchronized (ITEMS) {
            Message message = findItem(itemId);
            ITEMS.remove(message.id);
            FOLDERS.get(StandardFolder.DRAFTS).remove(message);
            if (saveCopy) {
                FOLDERS.computeIfAbsent(saveFolder.getFolder(), f -> new ArrayList<>()).add(message);
            }
        }
    }

    /** Deletes an item that was created and not sent, whatever its change key. */
    public void deleteItem(ItemId itemId) throws ServiceException {
        checkAccess();
        synchronized (ITEMS) {
            Message message = findItem(new ItemId(itemId.getId(), null));
            ITEMS.remove(message.id);
            FOLDERS.get(StandardFolder.DRAFTS).remove(message);
        }
    }

    /** The messages a folder holds, oldest first. */
    public static List<Message> getFolderItems(StandardFolder folder) {
        synchronized (ITEMS) {
            return new ArrayList<>(FOLDERS.getOrDefault(folder, List.of()));
        }
    }

    /** The server asks for a URL, and for a token or a user name with a password. */
    private void checkAccess() throws ServiceException {
        if (isBlank(url)) {
            throw new ServiceException("No service URL", null);
        }
        if ((oAuthToken == null || isBlank(oAuthToken.getAccessToken())) && (isBlank(username) || isBlank(password))) {
            throw new ServiceException("The request failed with HTTP status 401: Unauthorized", "401");
        }
    }

    /** The item, provided the id's change key (if any) is its current one. */
    private static Message findItem(ItemId itemId) throws ServiceException {
        Message message = ITEMS.get(itemId.getId());
        if (message == null) {
            throw new ServiceException("The specified object was not found in the store", "ErrorItemNotFound");
        }
        if (itemId.getChangeKey() != null && !itemId.getChangeKey().equals(message.changeKey)) {
            throw new ServiceException("The change key is out of date", "ErrorIrresolvableConflict");
        }
        return message;
    }

    private static boolean isBlank(String s) {
        return s == null || s.isBlank();
    }
}
