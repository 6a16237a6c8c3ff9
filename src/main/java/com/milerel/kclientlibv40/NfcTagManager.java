/*
 * Wraps an Android NfcAdapter for one form activity: enableNfc registers foreground dispatch,
 * handleIntent receives each discovered tag, and the read, write and detect methods then work on
 * the tag it stored last. Outgoing NDEF data goes one of two ways, chosen by publishState: a push
 * to a peer device set up by pushMessage, or a write into the next tags seen, set up by
 * writeTagMessage. Results reach the rest of the program by running actions keyed "N_(1)", "N_(3)"
 * and "N_(4)" on whichever form findFormByKey returns at that moment. Public methods report
 * failure as a message string and return "" on success, and most of them need an adapter left by
 * enableNfc. pauseDispatch and resumeDispatch take down and restore the registration around an
 * activity pause.
 */
package com.milerel.kclientlibv40;

import android.app.PendingIntent;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.nfc.NfcEvent;
import android.nfc.Tag;
import android.nfc.tech.MifareClassic;
import android.nfc.tech.MifareUltralight;
import android.nfc.tech.Ndef;
import android.nfc.tech.NfcV;
import android.os.Handler;
import android.os.Parcelable;

public class NfcTagManager
{
    /**
     * Null whenever NFC is not usable; most methods test it first and return "Not connected to NFC
     * device!".
     */
    NfcAdapter adapter = null;
    private NdefMessage ndefMessage = null;
    /**
     * 0 idle, 1 peer push set by pushMessage, 2 write ndefMessage to each tag, 3 write then make
     * read-only, 4 only make read-only; states 2 to 4 are acted on in handleIntent and stay set
     * after a write, so every later tag gets the same treatment.
     */
    private int publishState = 0;
    /**
     * Activity that dispatch and the push message are registered on; resumeDispatch replaces it.
     */
    private CMyFormDlg dialog = null;
    /**
     * Target name handed to SetTarget for each received NDEF message; null or empty skips that
     * step.
     */
    private String pendingTarget = null;
    /**
     * Last tag seen by handleIntent; it is kept after the tag leaves, so the methods that connect
     * to it then fail and return the exception text.
     */
    private Tag currentTag = null;
    /**
     * Non-null while foreground dispatch is registered; pauseDispatch uses it to avoid disabling
     * twice.
     */
    PendingIntent pendingIntent = null;
    
    /**
     * Returns "" on success or a message otherwise; every failure path leaves adapter null, so the
     * other methods treat NFC as unavailable.
     */
    public String enableNfc(CMyFormDlg f, String target)
    {
        adapter = NfcAdapter.getDefaultAdapter(f);
        if(adapter == null)
            return "Failed to initialize nfc device, or no nfc device available!";
        if(!adapter.isEnabled())
        {
            adapter = null;
            return "NFC is disabled!";
        }
        pendingTarget = target;
        dialog = f;
        try
        {
            // FLAG_ACTIVITY_SINGLE_TOP sends the tag intent back to the running form instance
            // instead of starting a new one; the null filters and tech lists below make the form
            // receive every tag.
            pendingIntent = PendingIntent.getActivity(f, 0, new Intent(f, f.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
            adapter.enableForegroundDispatch(f, pendingIntent, null, null);
            // Clears any peer push message left on this activity.
            adapter.setNdefPushMessage(null, f);
        }
        catch(Exception e)
        {
            adapter = null;
            return CUtil.exceptionText(e);
        }
        return "";
    }

    /**
     * Always returns "", also when NFC was never enabled; errors from disabling dispatch are
     * ignored, and resetPublish runs before adapter is nulled because it needs the adapter.
     */
    public String disableNfc()
    {
        if(adapter != null)
        {
            try
            {
                adapter.disableForegroundDispatch(CDadosCarregados.formDialog);
            }
            catch(Exception e)
            {
            }
            resetPublish();
            adapter = null;
        }
        return "";
    }

    /**
     * Unregisters dispatch and push but keeps publishState and ndefMessage, so resumeDispatch can
     * register a pending push again. Android requires foreground dispatch to be disabled before
     * the activity finishes pausing.
     */
    public void pauseDispatch(CMyFormDlg f)
    {
        if(adapter == null)
            return;
        // disable all stuff
        if(pendingIntent != null)
        {
            try
            {
                adapter.disableForegroundDispatch(dialog);
            }
            catch(Exception e)
            {
            }
            // Marks dispatch as off so a repeated pause does not disable it again.
            pendingIntent = null;
        }
        try
        {
            adapter.setOnNdefPushCompleteCallback(null, dialog);
            adapter.setNdefPushMessage(null, f);
        }
        catch(Exception e)
        {
        }
    }

    /**
     * Re-registers dispatch on f, which becomes dialog for all later adapter calls; errors are
     * swallowed. Only publishState 1 needs adapter state restored, because states 2 to 4 act on
     * tags inside handleIntent.
     */
    public void resumeDispatch(CMyFormDlg f)
    {
        if(adapter != null)
        {
            // enable all stuff
            dialog = f;
            try
            {
                pendingIntent = PendingIntent.getActivity(dialog, 0, new Intent(dialog, dialog.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
                adapter.enableForegroundDispatch(dialog, pendingIntent, null, null);
            }
            catch(Exception e)
            {
            }
            try
            {
                if(publishState == 1)
                {
                    adapter.setNdefPushMessage(ndefMessage, dialog);
                    // Android calls the push-complete callback on a binder thread, so the action
                    // is handed to form.uiHandler; the new Handler() inside needs a Looper on its
                    // thread, which that handler's thread supplies.
                    adapter.setOnNdefPushCompleteCallback(new NfcAdapter.OnNdefPushCompleteCallback()
                    {
                        @Override
                        public void onNdefPushComplete(NfcEvent event)
                        {
                            // The form is looked up when the push completes, not when the callback
                            // is registered.
                            final CMyFormDlg form = CMyFormDlg.findFormByKey("N_(4)");
                            if(form != null)
                            {
                                CUtil.runOnHandlerAndWait(true, form.uiHandler, new Refreshable()
                                {
                                    @Override
                                    public void refresh()
                                    {
                                        new CommandSender(new Handler(), form).runActionAsync(form.formId, -2, "N_(4)");
                                    }
                                });
                            }
                        }
                    }, dialog);
                }
            }
            catch(Exception e)
            {
            }
        }
    }

    /**
     * Only state 1 registered anything on the adapter, so only it is cleared there; every state
     * returns to 0 with no message. Callers that already checked adapter ignore this return value.
     */
    public String resetPublish()
    {
        if(adapter == null)
            return "Not connected to NFC device!";
        if(publishState == 1)
        {
            adapter.setOnNdefPushCompleteCallback(null, dialog);
            adapter.setNdefPushMessage(null, dialog);
        }
        publishState = 0;
        ndefMessage = null;
        return "";
    }

    /**
     * Chooses a write state and, when a tag is already held, writes at once; otherwise the write
     * waits for the next tag in handleIntent. Example: a valid message with isFinal false gives
     * state 2, with true gives 3, and null with true gives 4 (lock without writing).
     */
    public String writeTagMessage(String message, boolean isFinal)
    {
        if(adapter == null)
            return "Not connected to NFC device!";
        // Clears any earlier push or write first, so when decoding fails below the state stays 0.
        resetPublish();
        try
        {
            if(message != null)
            {
                byte[] ndef = CUtil.hexToBytes(message);
                ndefMessage = new NdefMessage(ndef);
            }
            else
                ndefMessage = null;
        }
        catch(Exception e)
        {
            return "Invalid NDef Message!\r\n" + CUtil.exceptionText(e);
        }
        if(ndefMessage == null)
        {
            // A null message is accepted only as a lock request; otherwise the state, already
            // reset above, stays 0.
            if(isFinal)
                publishState = 4;
            else
                return "Invalid Publish State requested!";
        }
        else
        {
            if(isFinal)
                publishState = 3;
            else
                publishState = 2;
        }
        // The held tag may have left the field; writeToTag then swallows the connect failure, and
        // because the state stays set the write happens on the next discovery.
        if(currentTag != null)
            writeToTag(currentTag, ndefMessage, isFinal);
        return "";
    }
    
    /**
     * Works only on NDEF-formatted tags; Ndef.get returns null for others and nothing happens.
     * Failures are silent: the "N_(4)" action runs only after the whole write and lock succeeded,
     * and an exception just closes the connection.
     */
    private void writeToTag(Tag tag, NdefMessage ndefMessage, boolean isFinal)
    {
        // varre aqui as tags que sao suportadas, e escreve se for o caso...
        Ndef ndef = Ndef.get(tag);
        if(ndef != null)
        {
            try
            {
                ndef.connect();
                // Checked before writing so a tag that cannot be locked is left untouched rather
                // than written but unlocked.
                if(isFinal)
                {
                    if(!ndef.canMakeReadOnly())
                    {
                        ndef.close();
                        return;
                    }
                }
                // A null message (state 4) skips the write and only locks.
                if(ndefMessage != null)
                    ndef.writeNdefMessage(ndefMessage);
                if(isFinal)
                {
                    if(!ndef.makeReadOnly())
                    {
                        ndef.close();
                        return;
                    }
                }
                ndef.close();
                // se tudo deu certo tambem envia um evento de finalizacao
                final CMyFormDlg form = CMyFormDlg.findFormByKey("N_(4)");
                if(form != null)
                {
                    CUtil.runOnHandlerAndWait(true, form.uiHandler, new Refreshable()
                    {
                        @Override
                        public void refresh()
                        {
                            new CommandSender(new Handler(), form).runActionAsync(form.formId, -2, "N_(4)");
                        }
                    });
                }
            }
            catch(Exception e)
            {
                try
                {
                    ndef.close();
                }
                catch(Exception e1)
                {
                }
            }
        }
    }

    /**
     * Sets up a peer push of the decoded message in place of any earlier publish; the "N_(4)"
     * action runs each time a push completes, handed over as in resumeDispatch. publishState
     * becomes 1 only after registration succeeded, so resumeDispatch restores only a registered
     * push.
     */
    public String pushMessage(String link)
    {
        if(adapter == null)
            return "Not connected to NFC device!";
        resetPublish();
        try
        {
            byte[] ndef = CUtil.hexToBytes(link);
            ndefMessage = new NdefMessage(ndef);
            adapter.setNdefPushMessage(ndefMessage, dialog);
            adapter.setOnNdefPushCompleteCallback(new NfcAdapter.OnNdefPushCompleteCallback()
                {
                    @Override
                    public void onNdefPushComplete(NfcEvent event)
                    {
                        final CMyFormDlg form = CMyFormDlg.findFormByKey("N_(4)");
                        if(form != null)
                        {
                            CUtil.runOnHandlerAndWait(true, form.uiHandler, new Refreshable()
                            {
                                @Override
                                public void refresh()
                                {
                                    new CommandSender(new Handler(), form).runActionAsync(form.formId, -2, "N_(4)");
                                }
                            });
                        }
                    }
                }, dialog);
            publishState = 1;
        }
        catch(Exception e)
        {
            return CUtil.exceptionText(e);
        }
        return "";
    }
    
    /**
     * The tag is kept as currentTag first, so that the actions of the events can work on it. Any
     * discovery fires "N_(1)". For NDEF discovery, or tag discovery that carries messages, each
     * message is also stored into pendingTarget as hex and fires "N_(3)" once per message. Then
     * any pending write for the publish state is applied.
     */
    public void handleIntent(Intent intent)
    {
        Tag tag = null;
        // varre aqui as messages que foram recuperadas...
        Parcelable[] rawMsgs = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
        // A tag-discovered intent without messages falls through to the plain tag branch below.
        int ln = rawMsgs != null ? rawMsgs.length : 0;
        // getAction must not be null; only the three NFC discovery actions are handled, and any
        // other leaves currentTag unchanged and runs no action.
        if(intent.getAction().equals(NfcAdapter.ACTION_NDEF_DISCOVERED) || (intent.getAction().equals(NfcAdapter.ACTION_TAG_DISCOVERED) && ln > 0))
        {
            tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            currentTag = tag;
            CMyFormDlg form = CMyFormDlg.findFormByKey("N_(1)");
            if(form != null)
                new CommandSender(new Handler(), form).runActionAsync(form.formId, -2, "N_(1)");
            // Each message overwrites the same target before its action starts, so with two
            // messages the target holds the second one once the loop ends.
            if(pendingTarget != null && !pendingTarget.equals(""))
            {
                CMyFormDlg targetForm = CMyFormDlg.findFormByKey("N_(3)");
                if(targetForm != null && rawMsgs != null)
                {
                    for(int index = 0; index < rawMsgs.length; index++)
                    {
                        // The cast relies on EXTRA_NDEF_MESSAGES carrying NdefMessage objects, as
                        // Android supplies them.
                        NdefMessage msg = (NdefMessage)rawMsgs[index];
                        if(msg != null)
                        {
                            targetForm.SetTarget(pendingTarget, CUtil.bytesToHex(msg.toByteArray(), ""), true, true, null);
                            new CommandSender(new Handler(), targetForm).runActionAsync(targetForm.formId, -2, "N_(3)");
                        }
                    }
                }
            }
        }
        else if(intent.getAction().equals(NfcAdapter.ACTION_TAG_DISCOVERED))
        {
            tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            currentTag = tag;
            CMyFormDlg form = CMyFormDlg.findFormByKey("N_(1)");
            if(form != null)
                new CommandSender(new Handler(), form).runActionAsync(form.formId, -2, "N_(1)");
        }
        else if(intent.getAction().equals(NfcAdapter.ACTION_TECH_DISCOVERED))
        {
            tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            currentTag = tag;
            CMyFormDlg form = CMyFormDlg.findFormByKey("N_(1)");
            if(form != null)
                new CommandSender(new Handler(), form).runActionAsync(form.formId, -2, "N_(1)");
        }
        // Pending writes apply to a tag from any of the three branches, after the discovery
        // actions have been started.
        if(tag != null)
        {
            if(publishState == 2)
                writeToTag(tag, ndefMessage, false);
            else if(publishState == 3)
                writeToTag(tag, ndefMessage, true);
            else if(publishState == 4)
                writeToTag(tag, null, true); // only make the tag read-only
        }
    }
    
    /**
     * Stores 1 for MIFARE Classic, 2 for MIFARE Ultralight or 3 for NfcV in result.value; these
     * are the type codes readTagId, readBlocks and writeBlocks take. The first match in the tag's
     * tech list wins, and result is left untouched on failure.
     */
    public String detectTagType(IntHolder result)
    {
        if(adapter == null)
            return "Not connected to NFC device!";
        if(currentTag == null)
            return "No tag present!";
        String[] techs = currentTag.getTechList();
        for(int index = 0; index < techs.length; index++)
        {
            String tech = techs[index];
            if(tech.equals(MifareClassic.class.getName()))
            {
                result.value = 1; // mifare classic...
                return "";
            }
            if(tech.equals(MifareUltralight.class.getName()))
            {
                result.value = 2; // mifare ultralight
                return "";
            }
            if(tech.equals(NfcV.class.getName()))
            {
                result.value = 3; // iso_15693/nfcv
                return "";
            }
        }
        return "Unknown tag type or tag type is currently not supported by Kalipso!";
    }
    
    /**
     * The id comes from the discovery data, so no connection is made; type only checks that the
     * held tag supports that technology, and all three branches return the same id through
     * CUtil.formatHex.
     */
    public String readTagId(int type, StringHolder result)
    {
        if(adapter == null)
            return "Not connected to NFC device!";
        if(currentTag == null)
            return "No tag present!";
        if(type == 1)
        {
            MifareClassic mc = MifareClassic.get(currentTag);
            if(mc == null)
                return "Tag is not Mifare Classic!";
            byte[] id = currentTag.getId();
            result.value = CUtil.formatHex(CUtil.bytesToHex(id, ""));
            return "";
        }
        else if(type == 2)
        {
            MifareUltralight mc = MifareUltralight.get(currentTag);
            if(mc == null)
                return "Tag is not Mifare Ultralight!";
            byte[] id = currentTag.getId();
            result.value = CUtil.formatHex(CUtil.bytesToHex(id, ""));
            return "";
        }
        else if(type == 3)
        {
            NfcV mc = NfcV.get(currentTag);
            if(mc == null)
                return "Tag is not ISO15693!";
            byte[] id = currentTag.getId();
            result.value = CUtil.formatHex(CUtil.bytesToHex(id, ""));
            return "";
        }
        return "Unknown tag type or tag type is currently not supported by Kalipso!";
    }

    /**
     * sz counts bytes to return; each read yields a fixed chunk, of which only the leading
     * min(chunk, sz) bytes are appended to result.value. Chunks are 16 bytes per MIFARE Classic
     * block, 16 bytes per Ultralight read of four pages and 4 bytes per NfcV block. On failure
     * result.value keeps what was read so far and the exception text is returned.
     */
    public String readBlocks(int type, int startBlock, int sz, StringHolder result)
    {
        if(adapter == null)
            return "Not connected to NFC device!";
        if(currentTag == null)
            return "No tag present!";
        if(type == 1)
        {
            MifareClassic mc = MifareClassic.get(currentTag);
            if(mc == null)
                return "Tag is not Mifare Classic!";
            result.value = "";
            try
            {
                mc.connect();
                try
                {
                    // Authenticates with the default key A for the sector holding startBlock only;
                    // a failure is ignored and the reads below are still attempted.
                    mc.authenticateSectorWithKeyA(mc.blockToSector(startBlock), MifareClassic.KEY_DEFAULT);
                }
                catch(Exception e)
                {
                }
                while(sz > 0)
                {
                    byte[] data = mc.readBlock(startBlock);
                    // Example: sz = 20 from block 4 appends all 16 bytes of block 4, then the
                    // first 4 of block 5, and stops with sz = 0.
                    String pref = CUtil.leadingBytesToHex(data, Math.min(16, sz));
                    result.value += pref;
                    sz -= Math.min(16, sz);
                    startBlock++;
                }
                mc.close();
            }
            catch(Exception e)
            {
                try
                {
                    mc.close();
                }
                catch(Exception e1)
                {
                }
                return CUtil.exceptionText(e);
            }
            return "";
        }
        else if(type == 2)
        {
            MifareUltralight mc = MifareUltralight.get(currentTag);
            if(mc == null)
                return "Tag is not Mifare Ultralight!";
            result.value = "";
            try
            {
                mc.connect();
                while(sz > 0)
                {
                    byte[] data = mc.readPages(startBlock);
                    String pref = CUtil.leadingBytesToHex(data, Math.min(16, sz));
                    result.value += pref;
                    sz -= Math.min(16, sz);
                    // One readPages call covers four pages, so the next read starts four pages
                    // later.
                    startBlock += 4;
                }
                mc.close();
            }
            catch(Exception e)
            {
                try
                {
                    mc.close();
                }
                catch(Exception e1)
                {
                }
                return CUtil.exceptionText(e);
            }
            return "";
        }
        else if(type == 3)
        {
            NfcV mc = NfcV.get(currentTag);
            if(mc == null)
                return "Tag is not ISO15693!";
            result.value = "";
            byte[] uid = currentTag.getId();
            try
            {
                mc.connect();
                while(sz > 0)
                {
                    byte[] data = readIso15693Block(mc, startBlock, uid);
                    // Only the first 4 bytes of each block are used, so blocks are taken as 4
                    // bytes long.
                    String pref = CUtil.leadingBytesToHex(data, Math.min(4, sz));
                    result.value += pref;
                    sz -= Math.min(4, sz);
                    startBlock++;
                }
                mc.close();
            }
            catch(Exception e)
            {
                try
                {
                    mc.close();
                }
                catch(Exception e1)
                {
                }
                return CUtil.exceptionText(e);
            }
            return "";
        }
        return "Unknown tag type or tag type is currently not supported by Kalipso!";
    }

    /**
     * Writes value block by block from startBlock, slicing it with CUtil.hexSlice at pos with
     * lengths counted against value.length(); a short final slice is laid over the block's current
     * content, read first, so the rest of that block keeps its bytes. Blocks already written stay
     * written when a later one fails, and the exception text is returned.
     */
    public String writeBlocks(int type, int startBlock, String value)
    {
        if(adapter == null)
            return "Not connected to NFC device!";
        if(currentTag == null)
            return "No tag present!";
        // Held as a byte, so the index wraps after 255 when read through & 0xff.
        byte bkn = (byte)startBlock;
        byte[] data;
        int pos = 0;
        if(type == 1)
        {
            MifareClassic mc = MifareClassic.get(currentTag);
            if(mc == null)
                return "Tag is not Mifare Classic!";
            int sz = value.length();
            try
            {
                mc.connect();
                try
                {
                    mc.authenticateSectorWithKeyA(mc.blockToSector(startBlock), MifareClassic.KEY_DEFAULT);
                }
                catch(Exception e)
                {
                }
                while(sz > 0)
                {
                    // Example: sz = 20 writes a full 16 slice into the first block, then reads the
                    // next block and overlays the remaining 4 at its start before writing it back.
                    if(sz < 16)
                    {
                        data = mc.readBlock(bkn & 0xff);
                        byte[] pref = CUtil.hexToBytes(CUtil.hexSlice(value, pos, sz));
                        System.arraycopy(pref, 0, data, 0, sz);
                        pos += sz;
                        sz -= sz;
                    }
                    else
                    {
                        // A full slice replaces the whole block, so no read is needed.
                        data = CUtil.hexToBytes(CUtil.hexSlice(value, pos, 16));
                        pos += 16;
                        sz -= 16;
                    }
                    mc.writeBlock(bkn & 0xff, data);
                    bkn = (byte)(bkn + 1);
                }
                mc.close();
            }
            catch(Exception e)
            {
                try
                {
                    mc.close();
                }
                catch(Exception e1)
                {
                }
                return CUtil.exceptionText(e);
            }
            return "";
        }
        else if(type == 2)
        {
            MifareUltralight mc = MifareUltralight.get(currentTag);
            if(mc == null)
                return "Tag is not Mifare Ultralight!";
            int sz = value.length();
            try
            {
                mc.connect();
                while(sz > 0)
                {
                    if(sz < 4)
                    {
                        byte[] pref;
                        // readPages returns four pages; its first four bytes are the current
                        // content of page bkn.
                        pref = mc.readPages(bkn);
                        data = new byte[4];
                        System.arraycopy(pref, 0, data, 0, 4);
                        pref = CUtil.hexToBytes(CUtil.hexSlice(value, pos, sz));
                        System.arraycopy(pref, 0, data, 0, sz);
                        pos += sz;
                        sz -= sz;
                    }
                    else
                    {
                        data = CUtil.hexToBytes(CUtil.hexSlice(value, pos, 4));
                        pos += 4;
                        sz -= 4;
                    }
                    mc.writePage(bkn, data);
                    bkn = (byte)(bkn + 1);
                }
                mc.close();
            }
            catch(Exception e)
            {
                try
                {
                    mc.close();
                }
                catch(Exception e1)
                {
                }
                return CUtil.exceptionText(e);
            }
            return "";
        }
        else if(type == 3)
        {
            NfcV mc = NfcV.get(currentTag);
            if(mc == null)
                return "Tag is not ISO15693!";
            int sz = value.length();
            byte[] uid = currentTag.getId();
            try
            {
                mc.connect();
                while(sz > 0)
                {
                    // The merge needs the block to read back as exactly 4 bytes, because
                    // writeIso15693Block rejects any other length.
                    if(sz < 4)
                    {
                        byte[] pref;
                        pref = readIso15693Block(mc, bkn, uid);
                        System.arraycopy(CUtil.hexToBytes(CUtil.hexSlice(value, pos, sz)), 0, pref, 0, sz);
                        pos += sz;
                        sz -= sz;
                        data = pref;
                    }
                    else
                    {
                        data = CUtil.hexToBytes(CUtil.hexSlice(value, pos, 4));
                        pos += 4;
                        sz -= 4;
                    }
                    writeIso15693Block(mc, bkn, data, uid);
                    bkn = (byte)(bkn + 1);
                }
                mc.close();
            }
            catch(Exception e)
            {
                try
                {
                    mc.close();
                }
                catch(Exception e1)
                {
                }
                return CUtil.exceptionText(e);
            }
            return "";
        }
        return "Unknown tag type or tag type is currently not supported by Kalipso!";
    }

    /**
     * Builds an 11-byte frame: two fixed header bytes, the tag uid in bytes 2 to 9 and the low 8
     * bits of block in byte 10; uid must have at least 8 bytes, or arraycopy throws. In the reply
     * byte 0 is a status that must be 0, the rest is the block data, and a status-only reply
     * yields null.
     */
    private byte[] readIso15693Block(NfcV tag, int block, byte[] uid) throws Exception
    {
        byte[] b = new byte[11];
        b[0] = 0x20;
        b[1] = 0x20;
        b[2] = 0x00;
        b[3] = 0x00;
        b[4] = 0x00;
        b[5] = 0x00;
        b[6] = 0x00;
        b[7] = 0x00;
        b[8] = 0x00;
        b[9] = 0x00;
        b[10] = (byte)(block & 0xff);
        // Replaces the zeros placed at bytes 2 to 9 with the first 8 uid bytes.
        System.arraycopy(uid, 0, b, 2, 8);
        // send and read...
        byte[] rb = tag.transceive(b);
        if(rb.length < 1)
            throw new Exception("Invalid response length received from tag to read command!");
        // A non-zero status is reported with up to the first two reply bytes.
        if(rb[0] != 0)
            throw new Exception("Error received from read command(" + CUtil.formatHex(CUtil.leadingBytesToHex(rb, Math.min(rb.length, 2))) + ")!");
        if(rb.length == 1)
            return null; // no data...
        byte[] retData = new byte[rb.length - 1];
        System.arraycopy(rb, 1, retData, 0, rb.length - 1);
        return retData;
    }

    /**
     * Uses the same frame as readIso15693Block with a different second header byte and the 4 data
     * bytes at 11 to 14, 15 bytes in all; only a 4-byte data array is accepted, and a non-zero
     * reply status throws.
     */
    private void writeIso15693Block(NfcV tag, int block, byte[] data, byte[] uid) throws Exception
    {
        if(data.length != 4)
            throw new Exception("Can only write 4 bytes to ISO15693!");
        byte[] b = new byte[15];
        b[0] = 0x20;
        b[1] = 0x21;
        b[2] = 0x00;
        b[3] = 0x00;
        b[4] = 0x00;
        b[5] = 0x00;
        b[6] = 0x00;
        b[7] = 0x00;
        b[8] = 0x00;
        b[9] = 0x00;
        b[10] = (byte)(block & 0xff);
        b[11] = 0x00;
        b[12] = 0x00;
        b[13] = 0x00;
        b[14] = 0x00;
        System.arraycopy(uid, 0, b, 2, 8);
        System.arraycopy(data, 0, b, 11, 4);
        byte[] rb = tag.transceive(b);
        if(rb.length < 1)
            throw new Exception("Invalid response length received from tag to write command!");
        if(rb[0] != 0)
            throw new Exception("Error received from write command(" + CUtil.formatHex(CUtil.leadingBytesToHex(rb, Math.min(rb.length, 2))) + ")!");
    }
}
