/*
 * Stand-in for the native engine's PDF document, handing the PDF work on to Apache PDFBox. load
 * gives 0, or 1 for a file that can't be read, 2 for a bad format, 3 for a wrong password and 11
 * for a security handler that PDFBox lacks; the document then stays, but its content can't be read.
 */
package com.zaltero.sdk.pdf;

import com.zaltero.sdk.PDFException;
import com.zaltero.sdk.common.PauseCallback;
import com.zaltero.sdk.common.Progressive;
import com.zaltero.sdk.common.fxcrt.FileReaderCallback;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.io.RandomAccessRead;
import org.apache.pdfbox.io.RandomAccessReadView;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageTree;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.DecryptionMaterial;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.pdmodel.encryption.PDEncryption;
import org.apache.pdfbox.pdmodel.encryption.ProtectionPolicy;
import org.apache.pdfbox.pdmodel.encryption.SecurityHandler;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class PDFDoc {
    private static final String NO_HANDLER = "No security handler for filter ";
    private static final COSName WRAPPER = COSName.getPDFName("Wrapper");

    private String path;
    private byte[] buffer;
    private FileReaderCallback reader;
    private ReaderSource source;
    private PDDocument document;
    private int loadError = 6;
    private String securityFilter;
    private boolean deleted;

    public PDFDoc(String path) {
        this.path = path;
    }

    public PDFDoc(byte[] buffer) {
        this.buffer = buffer;
    }

    public PDFDoc(FileReaderCallback reader) {
        this.reader = reader;
    }

    public boolean isEmpty() {
        return deleted;
    }

    public int load(byte[] password) {
        String pw = password == null ? "" : new String(password, StandardCharsets.UTF_8);
        try {
            if (path != null) {
                File file = new File(path);
                if (!file.isFile() || !file.canRead()) {
                    return loadError = 1;
                }
                document = Loader.loadPDF(file, pw);
            } else if (buffer != null) {
                document = Loader.loadPDF(buffer, pw);
            } else {
                if (reader == null || reader.getSize() <= 0) {
                    return loadError = 1;
                }
                source = new ReaderSource(reader, 0, reader.getSize());
                document = Loader.loadPDF(source, pw);
            }
            // Every page dictionary is read now, so that the view's thread only reads them from
            // memory while the task thread reads the content streams.
            for (PDPage page : document.getPages()) {
                page.getCropBox();
                page.getRotation();
            }
            COSDictionary wrapper = document.getDocument().getTrailer().getCOSDictionary(WRAPPER);
            securityFilter = wrapper == null ? null : wrapper.getNameAsString(COSName.FILTER);
            return loadError = 0;
        } catch (InvalidPasswordException e) {
            return loadError = 3;
        } catch (IOException e) {
            String message = String.valueOf(e.getMessage());
            if (message.startsWith(NO_HANDLER)) {
                securityFilter = message.substring(NO_HANDLER.length()).trim();
                return loadError = 11;
            }
            return loadError = source != null && source.failed ? 1 : 2;
        }
    }

    /**
     * The PDFBox document, for the other stand-ins.
     */
    public PDDocument getDocument() throws PDFException {
        if (deleted || document == null) {
            throw new PDFException(loadError);
        }
        return document;
    }

    /**
     * The security filter named by an encryption dictionary that PDFBox can't handle, or by the
     * wrapper dictionary of a wrapper document; null otherwise.
     */
    public String getSecurityFilter() {
        return securityFilter;
    }

    public int getPageCount() throws PDFException {
        return getDocument().getNumberOfPages();
    }

    private PDPage page(int index) throws PDFException {
        PDDocument doc = getDocument();
        if (index < 0 || index >= doc.getNumberOfPages()) {
            throw new PDFException(8);
        }
        return doc.getPage(index);
    }

    /**
     * The page's size as its own rotation shows it.
     */
    public PageBasicInfo getPageBasicInfo(int index) throws PDFException {
        PDPage page = page(index);
        PDRectangle box = page.getCropBox();
        int turns = PDFPage.quarterTurns(page);
        return turns % 2 == 1 ? new PageBasicInfo(box.getHeight(), box.getWidth(), turns)
                : new PageBasicInfo(box.getWidth(), box.getHeight(), turns);
    }

    public PDFPage getPage(int index) throws PDFException {
        return new PDFPage(this, page(index));
    }

    public boolean isXFA() throws PDFException {
        PDAcroForm form = getDocument().getDocumentCatalog().getAcroForm(null);
        return form != null && form.hasXFA();
    }

    /**
     * False for a document that did not load: the wrapper is known once it has.
     */
    public boolean isWrapper() {
        return document != null && document.getDocument().getTrailer().getCOSDictionary(WRAPPER) != null;
    }

    public int getWrapperOffset() throws PDFException {
        COSDictionary wrapper = getDocument().getDocument().getTrailer().getCOSDictionary(WRAPPER);
        return wrapper == null ? 0 : wrapper.getInt(COSName.getPDFName("Offset"), 0);
    }

    /**
     * Saves the whole document to path, an encrypted one with its own encryption; the flags of the
     * native engine have no PDFBox counterpart and are not read. A file that can't be written
     * fails with 1, any other failure with 6.
     */
    public Progressive startSaveAs(final String path, int flags, PauseCallback pause) throws PDFException {
        final PDDocument doc = getDocument();
        return new Progressive(() -> {
            try {
                if (doc.isEncrypted()) {
                    saveEncrypted(doc, new File(path));
                } else {
                    doc.save(new File(path));
                }
                return true;
            } catch (IOException e) {
                throw new PDFException(1);
            } catch (RuntimeException e) {
                throw new PDFException(6);
            }
        });
    }

    /**
     * PDFBox encrypts the objects that it writes in place, so a plain copy is written with the
     * document's own encryption dictionary and key, which keep its passwords.
     */
    private static void saveEncrypted(PDDocument doc, File file) throws IOException {
        COSDictionary trailer = doc.getDocument().getTrailer();
        COSBase encrypt = trailer.getItem(COSName.ENCRYPT);
        ByteArrayOutputStream plain = new ByteArrayOutputStream();
        doc.setAllSecurityToBeRemoved(true);
        try {
            doc.save(plain);
        } finally {
            doc.setAllSecurityToBeRemoved(false);
            trailer.setItem(COSName.ENCRYPT, encrypt);
        }
        try (PDDocument copy = Loader.loadPDF(plain.toByteArray())) {
            PDEncryption encryption = new PDEncryption(doc.getEncryption().getCOSObject());
            encryption.setSecurityHandler(new KeptEncryption(doc.getEncryption()));
            copy.setEncryptionDictionary(encryption);
            copy.save(file);
        }
    }

    /**
     * Encrypts with a loaded document's key and cipher, and writes its encryption dictionary as
     * it is.
     */
    private static class KeptEncryption extends SecurityHandler<ProtectionPolicy> {
        private final COSDictionary dictionary;

        KeptEncryption(PDEncryption loaded) throws IOException {
            super(new StandardProtectionPolicy("", "", new AccessPermission()));
            dictionary = loaded.getCOSObject();
            setEncryptionKey(loaded.getSecurityHandler().getEncryptionKey());
            setAES(loaded.getSecurityHandler().isAES());
            setKeyLength(loaded.getSecurityHandler().getKeyLength());
        }

        @Override
        public void prepareDocumentForEncryption(PDDocument document) {
            document.getDocument().setEncryptionDictionary(dictionary);
        }

        @Override
        public void prepareForDecryption(PDEncryption encryption, COSArray documentIDArray,
                DecryptionMaterial decryptionMaterial) throws IOException {
            throw new IOException("only for writing");
        }
    }

    /**
     * No such DRM service here.
     */
    public boolean isCDRM() {
        return false;
    }

    public void delete() {
        if (deleted) {
            return;
        }
        deleted = true;
        try {
            if (document != null) {
                document.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        document = null;
        if (reader != null) {
            reader.release();
        }
    }

    /**
     * Inserts, before dstIndex, the pages of src given as (start, count) pairs; a range outside
     * src is refused with 8 before any page goes in.
     */
    public void insertPages(int dstIndex, PDFDoc src, int[] ranges) throws PDFException {
        PDPageTree pages = getDocument().getPages();
        PDPageTree srcPages = src.getDocument().getPages();
        for (int i = 0; i + 1 < ranges.length; i += 2) {
            if (ranges[i] < 0 || ranges[i + 1] < 0 || ranges[i] + ranges[i + 1] > srcPages.getCount()) {
                throw new PDFException(8);
            }
        }
        int at = Math.max(0, Math.min(dstIndex, pages.getCount()));
        for (int i = 0; i + 1 < ranges.length; i += 2) {
            for (int j = ranges[i]; j < ranges[i] + ranges[i + 1]; j++) {
                COSDictionary copy = new COSDictionary(srcPages.get(j).getCOSObject());
                copy.removeItem(COSName.PARENT);
                PDPage page = new PDPage(copy);
                if (at < pages.getCount()) {
                    pages.insertBefore(page, pages.get(at));
                } else {
                    pages.add(page);
                }
                at++;
            }
        }
    }

    public void removePage(int index) throws PDFException {
        getDocument().getPages().remove(page(index));
    }

    /**
     * Moves a page so that it ends at index to; an index out of range is refused with 8.
     */
    public void movePageTo(int from, int to) throws PDFException {
        PDPage page = page(from);
        page(to);
        PDPageTree pages = getDocument().getPages();
        pages.remove(page);
        if (to < pages.getCount()) {
            pages.insertBefore(page, pages.get(to));
        } else {
            pages.add(page);
        }
    }

    /**
     * PDFBox's view of a FileReaderCallback: bytes come through readBlock, a 32768-byte block at
     * a time, and the last block is kept for the small reads of the parser.
     */
    private static class ReaderSource implements RandomAccessRead {
        private static final int BLOCK = 32768;
        private final FileReaderCallback reader;
        private final long start, length;
        private final byte[] block = new byte[BLOCK];
        private long blockStart = -1;
        private int blockLength;
        private long position;
        private boolean closed;
        boolean failed;

        ReaderSource(FileReaderCallback reader, long start, long length) {
            this.reader = reader;
            this.start = start;
            this.length = length;
        }

        @Override
        public int read() throws IOException {
            byte[] one = new byte[1];
            return read(one, 0, 1) == 1 ? one[0] & 0xff : -1;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            if (position >= length) {
                return -1;
            }
            if (blockStart < 0 || position < blockStart || position >= blockStart + blockLength) {
                blockStart = position - position % BLOCK;
                blockLength = (int) Math.min(BLOCK, length - blockStart);
                if (!reader.readBlock(block, (int) (start + blockStart), blockLength)) {
                    blockStart = -1;
                    failed = true;
                    throw new IOException("the document's bytes could not be read");
                }
            }
            int count = (int) Math.min(len, blockStart + blockLength - position);
            System.arraycopy(block, (int) (position - blockStart), b, off, count);
            position += count;
            return count;
        }

        @Override
        public long getPosition() {
            return position;
        }

        @Override
        public void seek(long newPosition) throws IOException {
            if (newPosition < 0) {
                throw new IOException("negative position");
            }
            position = Math.min(newPosition, length);
        }

        @Override
        public long length() {
            return length;
        }

        @Override
        public boolean isClosed() {
            return closed;
        }

        @Override
        public boolean isEOF() {
            return position >= length;
        }

        @Override
        public RandomAccessReadView createView(long startPosition, long streamLength) {
            return new RandomAccessReadView(this, startPosition, streamLength);
        }

        @Override
        public void close() {
            closed = true;
        }
    }
}
