/*
 * Changes and checks volume and NFS settings on a storage backend by running its command line over
 * ssh as a local process. The two setters start the ssh command given by the backend record and
 * switch to advanced privilege by answering the {y|n} prompt. They then write commands to the
 * process's stdin with fixed pauses, scan stdout for expected words, exit, and destroy the
 * process. The two checkers run one show command through /bin/sh, cut out a value with grep and
 * awk, and compare the first output word to an expected value. requireCliWord and shellQuote keep
 * caller values from splitting the commands they are placed in.
 */
package com.kt.io.ncs.services;

import com.kt.io.ncs.entity.BackendInfoRepository;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Arrays;
import java.util.Scanner;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class VolumeConfigService {

    private static final Logger log = LoggerFactory.getLogger(VolumeConfigService.class);

    @Autowired
    BackendInfoRepository backendInfoRepository;

    /**
     * Undoes data compaction and cross-volume dedupe, then sets the space guarantee to volume. If
     * the reply mentions clone sharing-by-split undo, it starts that undo and polls its progress
     * every five seconds until none is in progress. It then sends the space guarantee command
     * again.
     */
    public void setThickProvision(String shareName, String svmName, String hostName) throws IOException, InterruptedException {

        // A name such as 'vol1 -foo', or one holding a newline, would add options or start a
        // second command in the interactive session. Such a name is rejected with
        // IllegalArgumentException before any process starts.
        requireCliWord(svmName);
        requireCliWord(shareName);

        BackendInfoObject backendInfoObject = new BackendInfoObject(backendInfoRepository.findBackendInfo(hostName));

        String[] cmd = backendInfoObject.getSshCommand();
        log.debug(String.join(" ", cmd));

        Runtime runtime = Runtime.getRuntime();
        // The command array is executed directly with the environment from the backend record, so
        // no local shell parses it.
        Process process = runtime.exec(cmd, backendInfoObject.getSshEnvironment());
        InputStream inputStream = process.getInputStream();
        InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
        BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
        OutputStream outputStream = process.getOutputStream();
        OutputStreamWriter outputStreamWriter = new OutputStreamWriter(outputStream);
        BufferedWriter bufferedWriter = new BufferedWriter(outputStreamWriter);

        // Scanner.next returns whitespace-separated words, so prompts are matched against words
        // rejoined with single spaces.
        Scanner scanner = new Scanner(bufferedReader);
        String line = "";

        bufferedWriter.write("set -privilege advanced" + "\n");
        bufferedWriter.flush();

        // check if advance mode prompt is shown
        do {
            if (scanner.hasNext()) {
                line = line + scanner.next() + " ";
            }
        } while (!line.contains("{y|n}: ") && scanner.hasNext());

        // The loop above stops at the prompt or at end of output, so y is sent whether or not a
        // prompt appeared.
        bufferedWriter.write("y" + "\n");
        bufferedWriter.flush();
        // Fixed 500 ms pauses give the remote CLI time to take each command. No output is read
        // between commands, so their replies collect in the stream until the next scan loop.
        Thread.sleep(500);

        // With svmName svm1 and shareName vol1 this becomes 'volume efficiency undo -vserver svm1
        // -volume vol1 -data-compaction true'.
        String compactionCommand = String.format("volume efficiency undo -vserver %s -volume %s -data-compaction true\n", svmName, shareName);
        bufferedWriter.write(compactionCommand);
        log.debug("compactionCommand = {}", compactionCommand);
        bufferedWriter.flush();
        Thread.sleep(500);

        String volumeDedupeCommand = String.format("volume efficiency undo -vserver %s -volume %s -cross-volume-dedupe true\n", svmName, shareName);
        bufferedWriter.write(volumeDedupeCommand);
        log.debug("volumeDedupeCommand = {}", volumeDedupeCommand);
        bufferedWriter.flush();
        Thread.sleep(500);       // Wait half a second

        String spaceGuaranteeCommand = String.format("volume modify -vserver %s -volume %s -space-guarantee volume\n", svmName, shareName);
        bufferedWriter.write(spaceGuaranteeCommand);
        log.debug("spaceGuaranteeCommand = {}", spaceGuaranteeCommand);
        bufferedWriter.flush();

        line = "";
        // Reads words from every reply since the privilege answer until the text contains
        // successful or Error, or output ends.
        do {
            if (scanner.hasNext()) {
                line = line + scanner.next() + " ";
                log.debug(line);
            }
        } while (!line.contains("successful") && !line.contains("Error") && scanner.hasNext());

        log.debug(line);

        if (line.contains("successful")) {
            log.debug("new share created.");
        }

        // When the collected reply names this command, the command is issued and its progress
        // polled. The space guarantee command is then sent a second time.
        if (line.contains("volume clone sharing-by-split undo start")) {
            // clone sharing-by-split undo start
            String volumeCloneUndo = String.format("volume clone sharing-by-split undo start -vserver %s -volume %s\n", svmName, shareName);
            bufferedWriter.write(volumeCloneUndo);
            log.debug("volumeCloneUndo = {}", volumeCloneUndo);
            bufferedWriter.flush();
            Thread.sleep(1000);

            int i = 0;
            // Each pass sends the show command, waits five seconds and reads one line. There is no
            // try limit: the loop ends only when a line holds the no-operation-in-progress text.
            // The counter i only numbers the tries in the log.
            do {
                // clone sharing-by-split undo show
                String volumeCloneUndoProgress = String.format("volume clone sharing-by-split undo show -vserver %s -volume %s\n", svmName, shareName);
                bufferedWriter.write(volumeCloneUndoProgress);
                log.debug("volumeCloneUndoProgress = {}", volumeCloneUndoProgress);
                log.debug("undoing clone sharing check try #{}", ++i);
                bufferedWriter.flush();
                Thread.sleep(5000);
                line = "";

                if (scanner.hasNext()) {
                    // nextLine takes one line per pass, so earlier unread output is consumed one
                    // line at a time before the ending text can show.
                    line = line + scanner.nextLine() + " ";
                }

                log.debug(line);
            } while (!line.contains("No sharing-by-split undo operation is in progress"));

            bufferedWriter.write(spaceGuaranteeCommand);
            log.debug("spaceGuaranteeCommand = {}", spaceGuaranteeCommand);
            bufferedWriter.flush();
        }

        Thread.sleep(500);       // Wait half a second
        // exit ends the remote session, which lets the drain loop below reach end of output.
        bufferedWriter.write("exit" + "\n");
        bufferedWriter.flush();

        line = "";
        // Drains all remaining output. hasNext blocks until more arrives or the stream closes.
        while (scanner.hasNext()) {
            line = line + scanner.next() + " ";
        }

        log.debug(line);

        // Closing happens after the drain, when the remote session has already finished.
        inputStream.close();
        inputStreamReader.close();
        bufferedReader.close();
        outputStream.close();
        outputStreamWriter.close();
        bufferedWriter.close();
        scanner.close();

        process.destroy();
    }


    /**
     * Sets the svm's NFSv4 grace period to 15 seconds and its lease to 14 seconds in advanced
     * mode. Only svmName is checked, since it is the only value placed in the command.
     */
    public void setVserverGraceTime(String shareName, String svmName, String hostName) throws IOException, InterruptedException {
        requireCliWord(svmName);

        BackendInfoObject backendInfoObject = new BackendInfoObject(backendInfoRepository.findBackendInfo(hostName));

        String[] cmd = backendInfoObject.getSshCommand();
        log.debug(String.join(" ", cmd));

        Runtime runtime = Runtime.getRuntime();
        Process process = runtime.exec(cmd, backendInfoObject.getSshEnvironment());
        InputStream inputStream = process.getInputStream();
        InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
        BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
        OutputStream outputStream = process.getOutputStream();
        OutputStreamWriter outputStreamWriter = new OutputStreamWriter(outputStream);
        BufferedWriter bufferedWriter = new BufferedWriter(outputStreamWriter);

        Scanner scanner = new Scanner(bufferedReader);
        String line = "";

        bufferedWriter.write("set -privilege advanced" + "\n");
        bufferedWriter.flush();

        // check if advance mode prompt is shown
        do {
            if (scanner.hasNext()) {
                line = line + scanner.next() + " ";
            }
        } while (!line.contains("{y|n}: ") && scanner.hasNext());

        bufferedWriter.write("y" + "\n");
        bufferedWriter.flush();
        Thread.sleep(500);

        String v4Command = String.format("nfs modify -vserver %s -v4-grace-seconds 15 -v4-lease-seconds 14\n", svmName, shareName);
        bufferedWriter.write(v4Command);
        log.debug("v4Command = {}", v4Command);
        bufferedWriter.flush();

        Thread.sleep(500);       // Wait half a second
        // Unlike setThickProvision, no output is read here: exit is written, and the streams are
        // closed right after.
        bufferedWriter.write("exit" + "\n");
        bufferedWriter.flush();

        inputStream.close();
        inputStreamReader.close();
        bufferedReader.close();
        outputStream.close();
        outputStreamWriter.close();
        bufferedWriter.close();
        scanner.close();

        process.destroy();
    }

    /**
     * Returns true only when the volume's Space Guarantee Style field reads volume. Runs one show
     * command without an interactive session, passing the names as ssh arguments.
     */
    public Boolean checkSpaceGuaranteeStyleVolume(String shareName, String svmName, String hostName) throws IOException {
        BackendInfoObject backendInfoObject = new BackendInfoObject(backendInfoRepository.findBackendInfo(hostName));

        // grep keeps the field's line and awk prints its fourth field: 'Space Guarantee Style:
        // volume' splits into Space, Guarantee, Style: and volume.
        String pipeline = "|grep \"Space Guarantee Style\"|awk '{print$4}'";
        // Each element of the ssh command, including the remote show arguments, is single-quoted
        // before joining. The local shell therefore reads each as one word, while the appended
        // pipeline stays active.
        String cmd = Arrays.stream(backendInfoObject.getSshCommand("volume", "show", "-vserver", svmName, "-volume", shareName))
                .map(VolumeConfigService::shellQuote).collect(Collectors.joining(" ")) + pipeline;
        log.debug(cmd);

        // sh -c is needed to run the pipe; the output read below is what awk prints.
        String cmdSet[] = new String[]{"/bin/sh", "-c", cmd};
        Runtime runtime = Runtime.getRuntime();
        Process process = runtime.exec(cmdSet, backendInfoObject.getSshEnvironment());

        InputStream inputStream = process.getInputStream();
        InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
        BufferedReader bufferedReader = new BufferedReader(inputStreamReader);

        OutputStream outputStream = process.getOutputStream();
        OutputStreamWriter outputStreamWriter = new OutputStreamWriter(outputStream);
        BufferedWriter bufferedWriter = new BufferedWriter(outputStreamWriter);

        Scanner scanner = new Scanner(bufferedReader);
        Boolean result = false;

        // Only the first word is read. Empty output, e.g. when grep matches nothing, gives an
        // empty string and so false.
        String line = scanner.hasNext() ? scanner.next().trim() : "";
        log.debug("line : {}", line);
        scanner.close();
        process.destroy();

        if (line.equals("volume")) {    // if 'volume', thick provision enabled
            result = true;
        }

        return result;
    }

    /**
     * Returns true only when the NFSv4 grace timeout shown for the svm is 15, the value
     * setVserverGraceTime writes.
     */
    public Boolean checkNfsGraceTimeOut15(String shareName, String svmName, String hostName) throws IOException {
        BackendInfoObject backendInfoObject = new BackendInfoObject(backendInfoRepository.findBackendInfo(hostName));

        // awk prints the seventh field: a line 'NFSv4 Grace Timeout Value (in secs): 15' yields
        // 15.
        String pipeline = "|grep \"NFSv4 Grace Timeout Value\"|awk '{print $7}'";
        String cmd = Arrays.stream(backendInfoObject.getSshCommand("nfs", "show", "-vserver", svmName))
                .map(VolumeConfigService::shellQuote).collect(Collectors.joining(" ")) + pipeline;
        log.debug(cmd);

        String cmdSet[] = new String[]{"/bin/sh", "-c", cmd};
        Runtime runtime = Runtime.getRuntime();
        Process process = runtime.exec(cmdSet, backendInfoObject.getSshEnvironment());

        InputStream inputStream = process.getInputStream();
        InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
        BufferedReader bufferedReader = new BufferedReader(inputStreamReader);

        OutputStream outputStream = process.getOutputStream();
        OutputStreamWriter outputStreamWriter = new OutputStreamWriter(outputStream);
        BufferedWriter bufferedWriter = new BufferedWriter(outputStreamWriter);

        Scanner scanner = new Scanner(bufferedReader);
        Boolean result = false;

        String line = scanner.hasNext() ? scanner.next().trim() : "";
        log.debug("line : {}", line);
        scanner.close();
        process.destroy();

        if (line.equals("15")) {    // if grace timeout value is 15, return true
            result = true;
        }

        return result;
    }

    // Ensures a value written into a CLI command stays a single word on a single line
    static void requireCliWord(String value) {
        // Null passes unchanged. Any space, tab, newline or other control character throws, e.g.
        // 'vol1\nexit' is refused.
        if (value != null && value.chars().anyMatch(c -> Character.isWhitespace(c) || Character.isISOControl(c))) {
            throw new IllegalArgumentException("CLI argument must not contain whitespace or control characters");
        }
    }

    // Wraps a value in single quotes so the local shell passes it on as one literal word
    private static String shellQuote(String value) {
        // Null becomes the bare word null, unquoted.
        if (value == null) {
            return "null";
        }
        // Each embedded quote closes the quoted span, adds a double-quoted quote and reopens, so
        // it's becomes 'it'"'"'s'.
        return "'" + value.replace("'", "'\"'\"'") + "'";
    }
}
