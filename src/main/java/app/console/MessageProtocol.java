/*
 * Builds and parses a line-based control message: a first line with a protocol token, a one-digit
 * version and a response code, then "Name: value" header lines, a blank line, and an optional
 * body. The two formatters emit only the header part ending in the blank line, one for each token
 * and version pair that the two parsers accept. Each parser reads header lines byte by byte
 * through readHeaderLine and adds up their byte counts. It then resets to the mark and skips that
 * many bytes, so the body read starts right after the blank line. The body, whose size is the
 * message's content length, is gunzipped to text, decoded as UTF-8 text, or kept as raw bytes,
 * depending on the content type.
 */
package app.console;

import com.velledex.agent.messaging.AgentControlMessage;
import com.velledex.agent.messaging.AgentRequestHeader;
import com.velledex.agent.messaging.ClientControlMessage;
import com.velledex.agent.messaging.MessageException;

import app.logging.LoggerProvider;
import app.prefs.TextUtils2;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.SocketException;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.slf4j.Logger;

public class MessageProtocol {

    public static final Logger logger = LoggerProvider.INSTANCE.loggerFactory.getLogger(MessageProtocol.class.getSimpleName());

    /**
     * Produces the version-1 first line that parseAgentMessage accepts. For example, code "OK"
     * with a single header A=b gives the first line, then "A: b\r\n", then a closing "\r\n".
     */
    public static String formatServerMessage(String responseCode, Map<String, String> headers) {
        String msg = "SERVERA 1 " + responseCode + "\r\n";

        // A null map gives just the first line and the blank line. Header order follows the map's
        // key iteration, so an unordered map gives no fixed order.
        if (headers != null) {
            for (String name : headers.keySet()) {
                String value = headers.get(name);
                msg = new StringBuilder().append(msg).
                        append(formatHeaderLine(name, value)).toString();
            }
        }

        // The trailing CRLF is the blank line that tells the parsers the header has ended. No body
        // is added here.
        return msg + "\r\n";
    }

    /**
     * Produces the version-2 first line that parseClientMessage accepts. Headers are handled
     * exactly as in formatServerMessage.
     */
    public static String formatVelledexMessage(String responseCode, Map<String, String> headers) {
        String msg = "VELLEDEX 2 " + responseCode + "\r\n";

        if (headers != null) {
            for (String name : headers.keySet()) {
                String value = headers.get(name);
                msg = new StringBuilder().append(msg).
                        append(formatHeaderLine(name, value)).toString();
            }
        }

        return msg + "\r\n";
    }

    /**
     * Will format name value pair with line separator included.
     */
    public static String formatHeaderLine(String name, String value) {
        // The parsers split at the first colon and skip the two characters after it, so the ": "
        // separator written here is what lets them recover the value.
        return name + ": " + value + "\r\n";
    }

    /**
     * Reads one header line from the stream without reading past it. Returns the line
     * without its terminator, or null at end of stream; lineBytes[0] gets the bytes consumed.
     */
    private static String readHeaderLine(BufferedInputStream in, int[] lineBytes) throws IOException {
        ByteArrayOutputStream lineOut = new ByteArrayOutputStream();
        int count = 0;
        int b;
        // Reading one byte at a time stops exactly after the newline, so no body bytes are
        // consumed while the header is read.
        while ((b = in.read()) != -1) {
            // The count includes the newline and any carriage return, so the caller's running
            // total matches the bytes that reset and skip must pass over.
            count++;
            if (b == '\n') {
                break;
            }
            lineOut.write(b);
        }
        lineBytes[0] = count;
        // null is returned only when end of stream comes before any byte. A last line without a
        // newline is still returned as a line.
        if (count == 0) {
            return null;
        }
        byte[] raw = lineOut.toByteArray();
        int len = raw.length;
        // Only one trailing carriage return is removed. For example, "A: b\r\n" consumes 6 bytes
        // and returns "A: b", and a bare "\r\n" returns the empty line that ends the header.
        if (len > 0 && raw[len - 1] == '\r') {
            len--;
        }
        return new String(raw, 0, len, TextUtils2.UTF8);
    }

    /**
     * Parses a version-2 message. The first line must start with the version-2 protocol token, and
     * the header lines and body follow the rules described for this class.
     */
    public static ClientControlMessage parseClientMessage(BufferedInputStream in)
            throws MessageException, IOException {

        ClientControlMessage message = new ClientControlMessage();
        int messageIndex = 0;
        int messageLength = 0;

        int blocksize = 1024 * 25;
        // The mark lets the stream be reset to the start of the header later. The header must stay
        // within this 25 KB read limit for BufferedInputStream to keep the mark valid.
        in.mark(blocksize);

        int[] lineBytes = new int[1];

        int varReadLean = 0;
        boolean endOfMessage = false;

        String line;
        while ((line = readHeaderLine(in, lineBytes)) != null) {
            varReadLean = lineBytes[0];
            // messageLength becomes the full header size in bytes, including every line terminator
            // and the closing blank line.
            messageLength += varReadLean;

            // The empty line ends the header. Its bytes have already been added to messageLength,
            // so the later skip lands on the first body byte.
            if (line.equals("")) {
                endOfMessage = true;
                break;
            }

            logger.debug("Read Message: " + messageIndex + ". " + line);

            // Only the first line is checked for the token, version and response code. Every later
            // line is treated as a header.
            if (messageIndex == 0) {
                if (line.length() > 0
                        && line.startsWith("VELLEDEX"))
                {
                    // The token has 8 characters, so index 8 is a space, index 9 is the version
                    // digit, and the response code starts at index 10. Requiring more than 12
                    // characters means the code must have at least two characters, as in "... 2
                    // OK". A non-digit at index 9 makes Integer.parseInt throw
                    // NumberFormatException, not MessageException.
                    if (line.length() > 12)
                    {
                        // Messaging version follows the protocol name
                        int version = Integer.parseInt(line.substring(9, 10));
                        message.setMessagingVersion(version);
                        if (version == 2)
                        {
                            // Everything after the version digit and the space after it becomes
                            // the response code.
                            message.setResponseCode(line.substring(11));
                        } else
                        {
                            throw new MessageException(new StringBuilder("Current messaging version: 2, requested version: ")
                                    .append(message.getMessagingVersion())
                                    .toString());
                        }

                    } else
                    {
                        throw new MessageException("Protocol error, first line header missing version and/or method.");
                    }
                } else {
                    throw new MessageException("Protocol error, first line missing header.");
                }
            }
            else
            {
                // Each header line must contain a colon. The name is everything before the first
                // one, so a value may itself contain colons.
                String name = line.substring(0, line.indexOf(":"));

                // The line must be longer than the name plus its colon. For example, "Name:"
                // (length 5, name 4) is rejected, while "Name: " is accepted with an empty value.
                if (line.length() > name.length() + 1) {

                    // Two characters are skipped, the colon and one assumed space. For
                    // "Content-Length: 42", the name is 14 characters and the value starts at
                    // index 16, giving "42".
                    String value = line.substring(name.length() + 1 + 1);

                    AgentRequestHeader requestHeader =
                            com.velledex.agent.messaging.AgentRequestHeader.TOKEN_MAP.get(name);

                    // Known names are stored as typed headers. Any other name is kept as an
                    // unrecognized header rather than rejected.
                    if (requestHeader != null) {

                        logger.info("header={}, value={}");

                        message.putHeader(requestHeader, value);
                    }

                    else {
                        message.putUnrecognizedHeader(name, value);
                    }

                } else {
                    throw new MessageException("Malformed name value pair, line: " + line);
                }
            }
            messageIndex++;
        }

        // If nothing was read at all, the stream has ended and a SocketException is thrown below.
        // Bytes read without reaching a blank line mean the header was cut off.
        if ((messageLength != 0) || endOfMessage) {
            if (!endOfMessage) {
                throw new MessageException("Couldnt find end of message.");
            }

            // The body is read only when the parsed content length is positive. A zero or missing
            // length returns the message with headers only.
            if (message.getContentLength() > 0) {
                if ((message.getContentType() != null)
                        && !message.getContentType().equals("")) {

                    // Goes back to the mark and skips exactly the header bytes, leaving the stream
                    // positioned at the first body byte.
                    in.reset();
                    long headerLength = in.skip(messageLength);

                    // A skip shorter than the header length means the stream could not move past
                    // the whole header, so parsing stops.
                    if (headerLength != messageLength) {
                        throw new MessageException("Response header index is incorrect: "
                                + messageLength + " vs " + headerLength);
                    }

                    BufferedInputStream contentIn;

                    boolean isZipped = false;
                    boolean isTextMessage = false;
                    // application/zip is gunzipped into text, text/xml and application/json are
                    // decoded as UTF-8 text, and application/octet-stream is kept as bytes. Any
                    // other type is rejected.
                    if (message.getContentType().equals("application/zip")) {
                        isZipped = true;
                        contentIn = new BufferedInputStream(in);
                    } else if (message.getContentType().equals("text/xml")
                            || message.getContentType().equals("application/json")) {

                        isTextMessage = true;
                        contentIn = new BufferedInputStream(in);
                    } else if (message.getContentType().equals("application/octet-stream")) {

                        isTextMessage = false;
                        contentIn = new BufferedInputStream(in);
                    } else {
                        throw new MessageException(new StringBuilder("Unsupported content type encoding: ")
                                .append(message.getContentType())
                                .toString());
                    }

                    // The body is read in 4 KB chunks. The 25 KB size was only for the header
                    // mark.
                    blocksize = 1024 * 4;
                    byte[] readBuf = new byte[blocksize];
                    int readIndex = 0;
                    int dataRead = 0;
                    int totalExpected = message.getContentLength();
                    byte[] blobMessage = null;
                    ByteArrayOutputStream blobOut = null;

                    StringBuffer textMessage = null;
                    if (isTextMessage) {
                        textMessage = new StringBuffer();
                    }
                    // The initial capacity is capped at one chunk, so a large declared length does
                    // not reserve its full size up front.
                    blobOut = new ByteArrayOutputStream(Math.min(totalExpected, blocksize));

                    // A read can return fewer bytes than asked, and readIndex only advances by
                    // what was actually read. A 10000-byte body, for example, usually arrives as
                    // 4096, 4096 and then 1808 bytes.
                    while (readIndex < totalExpected) {

                        dataRead = Math.min(totalExpected - readIndex, blocksize);

                        try {
                            dataRead = contentIn.read(readBuf, 0, dataRead);
                        } catch (EOFException eof) {
                            logger.info("Detected end of file. Read bytes: " + readIndex);
                            break;
                        }
                        if (dataRead != -1) {
                            blobOut.write(readBuf, 0, dataRead);

                            readIndex += dataRead;
                        } else {
                            break;
                        }
                    }

                    // End of stream, or an EOFException, before the full declared length is read
                    // rejects the whole message.
                    if (readIndex != totalExpected) {
                        throw new MessageException("Payload bytes read: " + readIndex
                                + ", doesn't equal: " + totalExpected);
                    }

                    if (blobOut != null) {
                        blobMessage = blobOut.toByteArray();
                    }

                    // The gzip stream is closed in finally even when decompression fails. The
                    // decompressed bytes are decoded as UTF-8 into the content text.
                    if (isZipped) {
                        StringBuffer zipTextMessage = new StringBuffer();
                        GZIPInputStream gzipin = null;

                        try {
                            gzipin = new GZIPInputStream(new ByteArrayInputStream(blobMessage));

                            ByteArrayOutputStream zipOut = new ByteArrayOutputStream();
                            while ((dataRead = gzipin.read(readBuf, 0, blocksize)) != -1) {

                                zipOut.write(readBuf, 0, dataRead);
                            }
                            zipTextMessage.append(new String(zipOut.toByteArray(), "UTF-8"));
                        } finally {
                            if (gzipin != null) {
                                gzipin.close();
                            }
                        }

                        message.setContentText(zipTextMessage.toString());

                    } else if (isTextMessage) {
                        // Text bodies are decoded as UTF-8 in one step, after all bytes are
                        // collected, so multibyte characters split across chunks still decode
                        // correctly.
                        textMessage.append(new String(blobMessage, "UTF-8"));
                        message.setContentText(textMessage.toString());
                    } else {
                        // Octet-stream bodies are stored unchanged as bytes, with no content text
                        // set.
                        message.setContentBytes(blobMessage);
                    }
                } else {
                    // A positive content length with a null or empty content type is rejected,
                    // because the body format cannot be chosen.
                    throw new MessageException(new StringBuilder("Content length: ")
                            .append(message.getContentLength())
                            .append(", but no contentType defined.")
                            .toString());
                }
            }

        } else {
            // Empty input, end of stream before any header byte, is reported as a SocketException,
            // so callers can treat it as a closed connection rather than a bad message.
            throw new SocketException("End of stream detected.");
        }

        return message;

    }

    /**
     * Same steps as parseClientMessage, but for version 1 with a different token. Known headers
     * are stored without the extra info log.
     */
    public static AgentControlMessage parseAgentMessage(BufferedInputStream in)
            throws MessageException, IOException {

        AgentControlMessage message = new AgentControlMessage();
        int messageIndex = 0;
        int messageLength = 0;

        int blocksize = 1024 * 25;
        // The header must fit within this 25 KB mark limit for the later reset to succeed.
        in.mark(blocksize);

        // Read header lines directly so bytes after the header stay in the stream
        int[] lineBytes = new int[1];

        int varReadLean = 0;
        boolean endOfMessage = false;

        String line;
        while ((line = readHeaderLine(in, lineBytes)) != null) {
            varReadLean = lineBytes[0];
            messageLength += varReadLean;

            if (line.equals("")) {
                endOfMessage = true;
                break;
            }

            logger.debug("Read Message: " + messageIndex + ". " + line);

            if (messageIndex == 0) {
                if (line.length() > 0
                        && line.startsWith("SERVERA")) {

                    // The token has 7 characters, so index 7 is a space, index 8 is the version
                    // digit, and the response code starts at index 10. Requiring more than 11
                    // characters means the code has at least two characters.
                    if (line.length() > 11) {
                        // Messaging version follows the protocol name

                        int version = Integer.parseInt(line.substring(8, 9));
                        message.setMessagingVersion(version);

                        if (version == 1) {
                            // Only version 1 is accepted. Any other digit throws a
                            // MessageException that names the requested version.
                            message.setResponseCode(line.substring(10));
                        } else {
                            throw new MessageException(new StringBuilder("Current messaging version: 1, requested version: ")
                                    .append(message.getMessagingVersion())
                                    .toString());
                        }

                    } else {
                        throw new MessageException("Protocol error, first line header missing version and/or method.");
                    }
                } else {
                    throw new MessageException("Protocol error, first line missing header.");
                }
            } else {

                // The name ends at the first colon, and the value starts two characters after it,
                // past the ": " that formatHeaderLine writes.
                String name = line.substring(0, line.indexOf(":"));

                if (line.length() > name.length() + 1) {

                    String value = line.substring(name.length() + 1 + 1);

                    AgentRequestHeader requestHeader = AgentRequestHeader.TOKEN_MAP.get(name);

                    if (requestHeader != null) {
                        message.putHeader(requestHeader, value);
                    } else {
                        message.putUnrecognizedHeader(name, value);
                    }
                } else {
                    throw new MessageException("Malformed name value pair, line: " + line);
                }
            }
            messageIndex++;
        }

        // An empty stream becomes a SocketException. Header bytes without a closing blank line
        // become a MessageException.
        if ((messageLength != 0) || endOfMessage) {
            if (!endOfMessage) {
                throw new MessageException("Couldnt find end of message.");
            }

            if (message.getContentLength() > 0) {
                if ((message.getContentType() != null)
                        && !message.getContentType().equals("")) {

                    // Resetting to the mark and skipping messageLength bytes places the stream on
                    // the first body byte before the body is read.
                    in.reset();
                    long headerLength = in.skip(messageLength);

                    if (headerLength != messageLength) {
                        throw new MessageException("Response header index is incorrect: "
                                + messageLength + " vs " + headerLength);
                    }

                    BufferedInputStream contentIn;

                    boolean isZipped = false;
                    boolean isTextMessage = false;
                    if (message.getContentType().equals("application/zip")) {
                        isZipped = true;
                        contentIn = new BufferedInputStream(in);
                    } else if (message.getContentType().equals("text/xml")
                            || message.getContentType().equals("application/json")) {

                        isTextMessage = true;
                        contentIn = new BufferedInputStream(in);
                    } else if (message.getContentType().equals("application/octet-stream")) {

                        isTextMessage = false;
                        contentIn = new BufferedInputStream(in);
                    } else {
                        throw new MessageException(new StringBuilder("Unsupported content type encoding: ")
                                .append(message.getContentType())
                                .toString());
                    }

                    blocksize = 1024 * 4;
                    byte[] readBuf = new byte[blocksize];
                    int readIndex = 0;
                    int dataRead = 0;
                    int totalExpected = message.getContentLength();
                    byte[] blobMessage = null;
                    ByteArrayOutputStream blobOut = null;

                    StringBuffer textMessage = null;
                    if (isTextMessage) {
                        textMessage = new StringBuffer();
                    }
                    blobOut = new ByteArrayOutputStream(Math.min(totalExpected, blocksize));

                    // The loop stops once the declared length has been collected, at end of
                    // stream, or on EOFException. Any shortfall is rejected just below.
                    while (readIndex < totalExpected) {

                        dataRead = Math.min(totalExpected - readIndex, blocksize);

                        try {
                            dataRead = contentIn.read(readBuf, 0, dataRead);
                        } catch (EOFException eof) {
                            logger.info("Detected end of file. Read bytes: " + readIndex);
                            break;
                        }
                        if (dataRead != -1) {
                            blobOut.write(readBuf, 0, dataRead);

                            readIndex += dataRead;
                        } else {
                            break;
                        }
                    }

                    if (readIndex != totalExpected) {
                        throw new MessageException("Payload bytes read: " + readIndex
                                + ", doesnt equal: " + totalExpected);
                    }

                    if (blobOut != null) {
                        blobMessage = blobOut.toByteArray();
                    }

                    // Zip bodies are gunzipped in 4 KB reads and decoded as UTF-8, and the gzip
                    // stream is closed in finally.
                    if (isZipped) {
                        StringBuffer zipTextMessage = new StringBuffer();
                        GZIPInputStream gzipin = null;

                        try {
                            gzipin = new GZIPInputStream(new ByteArrayInputStream(blobMessage));

                            ByteArrayOutputStream zipOut = new ByteArrayOutputStream();
                            while ((dataRead = gzipin.read(readBuf, 0, blocksize)) != -1) {

                                zipOut.write(readBuf, 0, dataRead);
                            }
                            zipTextMessage.append(new String(zipOut.toByteArray(), "UTF-8"));
                        } finally {
                            if (gzipin != null) {
                                gzipin.close();
                            }
                        }

                        message.setContentText(zipTextMessage.toString());

                    } else if (isTextMessage) {
                        textMessage.append(new String(blobMessage, "UTF-8"));
                        message.setContentText(textMessage.toString());
                    } else {
                        message.setContentBytes(blobMessage);
                    }
                } else {
                    throw new MessageException(new StringBuilder("Content length: ")
                            .append(message.getContentLength())
                            .append(", but no contentType defined.")
                            .toString());
                }
            }

        } else {
            // No bytes before end of stream means the peer closed the connection, which is
            // reported as a SocketException.
            throw new SocketException("End of stream detected.");
        }

        return message;

    }

}
