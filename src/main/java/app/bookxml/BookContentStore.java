/*
 * Stores a book's metadata as a small XML file and reads it back into a ContentRecord. A single
 * shared instance is created by init with an Android Context and fetched with getInstance, which
 * fails until init has run. Reading loads the whole file into a string and walks it with a pull
 * parser, filling one record field for each element it recognises. readFromFileEntry locates the
 * file inside a storage folder, by content URI or plain path, and wraps failures in
 * ContentException codes, while read takes an already open descriptor and lets raw exceptions
 * through. Writing builds the XML with buildXml, filling missing fields from fallbacks, and
 * overwrites the file found through the record's cid.
 */
package app.bookxml;

import app.viewer.StorageHelper;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Xml;

import androidx.documentfile.provider.DocumentFile;
import app.error.ContentException;

import app.storage.ContentRecord;

import app.storage2.DocumentFiles;
import app.storage2.StoragePath;

import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

import static app.error.ErrorCode.VE_01002;
import static app.error.ErrorCode.VE_01006;
import static app.error.ErrorCode.VE_01007;
import static app.error.ErrorCode.VE_01008;
import static app.error.ErrorCode.VE_01009;
import static app.error.ErrorCode.VE_01010;

public class BookContentStore {

    /**
     * Set only by init; calling init again replaces the instance and the Context it holds.
     */
    protected static BookContentStore instance;

    /**
     * Throws IllegalStateException instead of returning null when init has not been called yet.
     */
    public static BookContentStore getInstance() {

        if (instance == null) {
            throw new IllegalStateException("not initialized.");
        }

        return instance;
    }

    public static void init(Context context) {
        instance = new BookContentStore(context);
    }

    /**
     * Used by buildXml so that no null value reaches the serializer.
     */
    protected static String emptyIfNull(String value) {
        return defaultIfNull(value, "");
    }

    /**
     * A non-null value is returned unchanged even when it is empty, so an empty title does not
     * fall back to the file name.
     */
    protected static String defaultIfNull(String value, String alternative) {
        if (value == null) {
            return alternative;
        }
        return value;
    }

    /**
     * Supplies the ContentResolver for readFromFileEntry and write and is passed to the file
     * lookup in write.
     */
    protected Context context;

    /**
     * The same file name is looked up by both readFromFileEntry and write.
     */
    protected String contentFileName = "content.xml";

    /**
     * The element names are shared by read, readFromFileEntry and buildXml, so renaming one here
     * changes writing and reading together. The root name is only written; the readers match the
     * inner names at any depth.
     */
    protected String rootTag = "content";
    protected String idTag = "cid";
    protected String titleTag = "title";
    protected String titleSortTag = "title_sort";
    protected String authorTag = "author";
    protected String authorSortTag = "author_sort";
    protected String fileNameTag = "file_name";
    protected String createdTag = "created";

    protected BookContentStore(Context context) {
        this.context = context;
    }


    public String getContentFileName() {
        return contentFileName;
    }

    /**
     * I/O and parse errors propagate unwrapped. A field whose element is absent keeps whatever a
     * new ContentRecord holds.
     */
    public ContentRecord read(FileDescriptor fd) throws IOException, XmlPullParserException {

        FileReader fr = null;
        BufferedReader br = null;
        try {
            fr = new FileReader(fd);

            br = new BufferedReader(fr);

            StringBuilder sb = new StringBuilder();

            String line;
            // readLine drops line terminators, so lines are joined with nothing between them; a
            // value written as "A" and "B" on two lines is read as "AB".
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }

            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = factory.newPullParser();

            parser.setInput(new StringReader(sb.toString()));

            int eventType = parser.getEventType();
            ContentRecord rec = new ContentRecord();

            while (eventType != XmlPullParser.END_DOCUMENT) {

                // Only start tags are acted on, and a repeated tag overwrites the value set by the
                // earlier one.
                if (eventType == XmlPullParser.START_TAG) {

                    String tag = parser.getName();

                    if (tag.equals(idTag)) {

                        // Steps to the element's content. Text gives the value, while an empty
                        // element such as <cid/> gives END_TAG, and the field becomes the empty
                        // string. The loop's own next() then moves past it.
                        parser.next();
                        if (parser.getEventType() == XmlPullParser.TEXT) {
                            rec.setCid(parser.getText());
                        } else {
                            rec.setCid("");
                        }
                    } else if (tag.equals(titleTag)) {
                        parser.next();
                        if (parser.getEventType() == XmlPullParser.TEXT) {
                            rec.setTitle(parser.getText());
                        } else {
                            rec.setTitle("");
                        }
                    } else if (tag.equals(titleSortTag)) {
                        parser.next();
                        if (parser.getEventType() == XmlPullParser.TEXT) {
                            rec.setTitleSort(parser.getText());
                        } else {
                            rec.setTitleSort("");
                        }
                    } else if (tag.equals(authorTag)) {
                        parser.next();
                        if (parser.getEventType() == XmlPullParser.TEXT) {
                            rec.setAuthor(parser.getText());
                        } else {
                            rec.setAuthor("");
                        }
                    } else if (tag.equals(authorSortTag)) {
                        parser.next();
                        if (parser.getEventType() == XmlPullParser.TEXT) {
                            rec.setAuthorSort(parser.getText());
                        } else {
                            rec.setAuthorSort("");
                        }
                    } else if (tag.equals(fileNameTag)) {
                        parser.next();
                        if (parser.getEventType() == XmlPullParser.TEXT) {
                            rec.setFileName(parser.getText());
                        } else {
                            rec.setFileName("");
                        }
                    } else if (tag.equals(createdTag)) {
                        // Unlike the other fields, created is left unset when the element has no
                        // text.
                        parser.next();
                        if (parser.getEventType() == XmlPullParser.TEXT) {
                            // The Date(String) constructor parses the text with Date.parse and
                            // throws IllegalArgumentException if it cannot, and that exception
                            // propagates to the caller.
                            rec.setCreated(new Date(parser.getText()));
                        }
                    }
                }
                eventType = parser.next();
            }
            return rec;
        } finally {
            if (fr != null) fr.close();
            if (br != null) br.close();
        }
    }

    /**
     * Same parsing as read, but each failure kind becomes a ContentException with its own code and
     * the file's path.
     */
    public ContentRecord readFromFileEntry(StoragePath folder) throws ContentException {

        StoragePath fd = folder.findChildFile(contentFileName);

        FileReader fr = null;
        BufferedReader br = null;
        ParcelFileDescriptor pfd = null;

        try {
            // A file behind a content URI cannot be opened by path, so a read-only descriptor
            // comes from the ContentResolver. pfd is kept so the finally block can close it.
            if (fd.isContentUri()) {
                // uri.
                Uri uri = DocumentFiles.toDocumentFile(fd).getUri();
                ContentResolver resolver = context.getContentResolver();
                pfd = resolver.openFileDescriptor(uri, "r");
                fr = new FileReader(pfd.getFileDescriptor());
            } else {
                // path.
                String filePath = fd.getPath();
                fr = new FileReader(filePath);
            }

            br = new BufferedReader(fr);

            StringBuilder sb = new StringBuilder();

            String line;
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }

            XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
            String xmlString = sb.toString();

            parser.setInput(new StringReader(xmlString));

            int eventType = parser.getEventType();
            ContentRecord rec = new ContentRecord();

            while (eventType != XmlPullParser.END_DOCUMENT) {

                if (eventType == XmlPullParser.START_TAG) {

                    String tag = parser.getName();

                    if (tag.equals(idTag)) {

                        parser.next();
                        if (parser.getEventType() == XmlPullParser.TEXT) {
                            rec.setCid(parser.getText());
                        } else {
                            rec.setCid("");
                        }
                    } else if (tag.equals(titleTag)) {
                        parser.next();
                        if (parser.getEventType() == XmlPullParser.TEXT) {
                            rec.setTitle(parser.getText());
                        } else {
                            rec.setTitle("");
                        }
                    } else if (tag.equals(titleSortTag)) {
                        parser.next();
                        if (parser.getEventType() == XmlPullParser.TEXT) {
                            rec.setTitleSort(parser.getText());
                        } else {
                            rec.setTitleSort("");
                        }
                    } else if (tag.equals(authorTag)) {
                        parser.next();
                        if (parser.getEventType() == XmlPullParser.TEXT) {
                            rec.setAuthor(parser.getText());
                        } else {
                            rec.setAuthor("");
                        }
                    } else if (tag.equals(authorSortTag)) {
                        parser.next();
                        if (parser.getEventType() == XmlPullParser.TEXT) {
                            rec.setAuthorSort(parser.getText());
                        } else {
                            rec.setAuthorSort("");
                        }
                    } else if (tag.equals(fileNameTag)) {
                        parser.next();
                        if (parser.getEventType() == XmlPullParser.TEXT) {
                            rec.setFileName(parser.getText());
                        } else {
                            rec.setFileName("");
                        }
                    } else if (tag.equals(createdTag)) {
                        parser.next();
                        if (parser.getEventType() == XmlPullParser.TEXT) {
                            String value = parser.getText();
                            rec.setCreated(new Date(value));
                        }
                    }
                }
                eventType = parser.next();
            }
            return rec;

        } catch (FileNotFoundException e) {
            // FileNotFoundException extends IOException, so it must be caught before the
            // IOException clause to get its own code.
            throw new ContentException(e, VE_01007, fd.getPath());
        } catch (IOException e) {
            throw new ContentException(e, VE_01008, fd.getPath());
        } catch (XmlPullParserException e) {
            throw new ContentException(e, VE_01009, fd.getPath());
        } finally {
            // Close failures are reported under VE_01010. A throw from finally replaces any
            // exception that is already propagating.
            try {
                if (fr != null) fr.close();
                if (br != null) br.close();
                if (pfd != null) pfd.close();
            } catch (IOException e) {
                throw new ContentException(e, VE_01010, fd.getPath());
            }
        }

    }

    /**
     * Throws ContentException without declaring it, so that type is unchecked.
     */
    public void write(ContentRecord rec) {

        ParcelFileDescriptor pfd = null;
        FileOutputStream fos = null;

        try {

            DocumentFile fileEntry = StorageHelper.findFile(rec.getCid(), contentFileName, context);

            if (fileEntry == null) {
                // This exception is not an IOException, so it passes the catch clauses below and
                // reaches the caller.
                throw new ContentException(VE_01002, contentFileName);
            }

            ContentResolver resolver = context.getContentResolver();
            // Mode "rwt" truncates the file, so shorter new XML cannot leave a tail of the old
            // content behind.
            pfd = resolver.openFileDescriptor(fileEntry.getUri(), "rwt");

            fos = new FileOutputStream(pfd.getFileDescriptor());

            String contentString = buildXml(rec);
            // getBytes uses the platform default charset, which on Android is UTF-8 and matches
            // the encoding that buildXml declares.
            fos.write(contentString.getBytes());
        } catch (FileNotFoundException e) {
            // a missing file is ignored.

        } catch (IOException e) {
            throw new ContentException(e, VE_01002, contentFileName);

        } finally {
            // The stream is closed before its descriptor. Close errors are dropped so they cannot
            // hide an earlier exception.
            try {
                if (fos != null) fos.close();
            } catch (IOException e) { /* nop */ }
            try {
                if (pfd != null) pfd.close();
            } catch (IOException e) { /* nop */ }
        }
    }

    /**
     * Writes the elements in a fixed order and always writes all of them, replacing each missing
     * value with a fallback.
     */
    protected String buildXml(ContentRecord rec) throws ContentException {

        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        try {
            serializer.setOutput(writer);
            // The second argument marks the XML declaration as standalone.
            serializer.startDocument("UTF-8", Boolean.TRUE);

            // root.
            serializer.startTag("", rootTag);

            // cid.
            serializer.startTag("", idTag);
            serializer.text(emptyIfNull(rec.getCid()));
            serializer.endTag("", idTag);

            // title.
            serializer.startTag("", titleTag);
            // With title null and fileName "a.epub" the title becomes "a.epub"; if both are null
            // it becomes "".
            serializer.text(defaultIfNull(rec.getTitle(), emptyIfNull(rec.getFileName())));
            serializer.endTag("", titleTag);

            // title_sort.
            serializer.startTag("", titleSortTag);
            // Falls back through titleSort, title, fileName and then "". With only fileName
            // "a.epub" set, both title and title_sort are written as "a.epub".
            serializer.text(defaultIfNull(rec.getTitleSort(), defaultIfNull(rec.getTitle(), emptyIfNull(rec.getFileName()))));
            serializer.endTag("", titleSortTag);

            // author.
            serializer.startTag("", authorTag);
            serializer.text(emptyIfNull(rec.getAuthor()));
            serializer.endTag("", authorTag);

            // author_sort.
            serializer.startTag("", authorSortTag);
            // With authorSort null the author is used, for example author "Smith" gives
            // author_sort "Smith".
            serializer.text(defaultIfNull(rec.getAuthorSort(), emptyIfNull(rec.getAuthor())));
            serializer.endTag("", authorSortTag);

            // fileName.
            serializer.startTag("", fileNameTag);
            serializer.text(emptyIfNull(rec.getFileName()));
            serializer.endTag("", fileNameTag);

            // created.
            serializer.startTag("", createdTag);

            // The pattern is applied in the default locale and time zone of the device.
            DateFormat fmt = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

            // A record without a created value gets the current time, so every written file
            // carries one.
            serializer.text(fmt.format(rec.getCreated() != null ? rec.getCreated() : new Date()));
            serializer.endTag("", createdTag);

            // /root.
            serializer.endTag("", rootTag);
            serializer.endDocument();

            // The output has no indentation; read joins lines anyway, so the layout does not
            // affect parsing.
            return writer.toString();

        } catch (IOException e) {
            // Serializer I/O failures are reported under VE_01006 together with the record's cid.
            throw new ContentException(e, VE_01006, rec.getCid());
        }
    }
}
