package com.syratec.agentconsole;

import jakarta.mail.Folder;
import jakarta.mail.Message;
import jakarta.mail.Session;
import jakarta.mail.Store;
import jakarta.mail.internet.MimeMessage;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

/** Reads what the hosts of stubs/hosts received: the HTTP stand-in's requests and the mail host's mailboxes. */
public final class StandIns {

    private StandIns() {
    }

    /** Every request the HTTP stand-in got, in order: {method, path, query, body}. */
    public static List<JSONObject> httpRequests() throws Exception {
        HttpResponse<String> response = HttpClient.newHttpClient().send(
                HttpRequest.newBuilder(URI.create("http://127.0.0.1:18080/__requests")).build(),
                HttpResponse.BodyHandlers.ofString());
        List<JSONObject> requests = new ArrayList<>();
        new JSONArray(response.body()).forEach(r -> requests.add((JSONObject) r));
        return requests;
    }

    /** The mail the mail host holds for a recipient address (read over IMAP). */
    public static List<MimeMessage> mails(String address) throws Exception {
        Store store = Session.getInstance(new Properties()).getStore("imap");
        store.connect("127.0.0.1", 3143, address, "any");
        try {
            Folder inbox = store.getFolder("INBOX");
            inbox.open(Folder.READ_ONLY);
            List<MimeMessage> mails = new ArrayList<>();
            for (Message message : inbox.getMessages()) {
                mails.add(new MimeMessage((MimeMessage) message));
            }
            inbox.close(false);
            return mails;
        } finally {
            store.close();
        }
    }
}
