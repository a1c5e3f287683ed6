package com.obnomex.pdf.interactive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import com.obnomex.pdf.interactive.crosswords.Crossword;
import com.obnomex.pdf.interactive.crosswords.v1.CrosswordDetectorImplV1;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Crosswords in the PDF reader as InteractiveObjectsManager handles them: detected on a page image
 * by the factory it builds (V1 detector, default parameters), saved to the page and issue files of
 * interactiveObjects/, loaded back from there, and the letters a reader typed kept in a state file.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CrosswordObjectsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final InteractiveObjectFactory factory =
            new InteractiveObjectFactory(new CrosswordDetectorImplV1(DetectionParams.defaults()));

    /** A white page of 600 x 800 gray levels with a grid of cols x rows white cells (30 px, black lines). */
    static int[][] pageWithGrid(int left, int top, int cols, int rows) {
        int[][] img = new int[800][600];
        for (int[] row : img)
            Arrays.fill(row, 255);
        int cell = 30;
        for (int y = top; y <= top + rows * cell + 1; y++)
            for (int x = left; x <= left + cols * cell + 1; x++)
                if ((x - left) % cell < 2 || (y - top) % cell < 2)
                    img[y][x] = 0;
        return img;
    }

    @Test
    public void crosswordOnAPageIsDetectedAndEmptyPageHasNone() {
        int[][] page = pageWithGrid(150, 250, 8, 8);
        // print inside the cell of row 2, column 2 (a given letter, a clue)
        for (int y = 319; y <= 321; y++)
            for (int x = 219; x <= 221; x++)
                page[y][x] = 0;
        List<InteractiveObject> found = factory.detectObjects(page);
        assertNotNull(found);
        assertEquals(1, found.size());
        Crossword cw = (Crossword) found.get(0);
        assertEquals(InteractiveObject.TYPE.CROSSWORD, cw.getType());
        assertEquals(Crossword.CROSSWORD_TYPE.GENERIC, cw.getCrosswordType());
        assertEquals(8, cw.getCells().length);
        assertEquals(8, cw.getCells()[0].length);
        assertEquals(Crossword.CELL_TYPE.EDITABLE, cw.getCells()[3][5].getType());
        assertNotEquals(Crossword.CELL_TYPE.EDITABLE, cw.getCells()[2][2].getType());
        // the grid spans 150..390 x 250..490 with its 2 px lines
        assertTrue(Math.abs(cw.left() - 150) <= 4 && Math.abs(cw.right() - 390) <= 4);
        assertTrue(Math.abs(cw.top() - 250) <= 4 && Math.abs(cw.bottom() - 490) <= 4);

        int[][] blank = pageWithGrid(0, 0, 0, 0);
        blank[0][0] = blank[0][1] = blank[1][0] = blank[1][1] = 255;
        List<InteractiveObject> none = factory.detectObjects(blank);
        assertNotNull(none);
        assertTrue(none.isEmpty());
    }

    @Test
    public void crosswordAndItsLettersComeBackFromTheIssueFiles() throws Exception {
        File dataDir = new File(tmp.getRoot(), "4711/interactiveObjects");
        List<InteractiveObject> detected = factory.detectObjects(pageWithGrid(100, 100, 6, 4));
        Crossword cw = (Crossword) detected.get(0);
        File pageFile = new File(dataDir, "1.json");
        assertTrue(InteractiveObjectIO.saveObjectsToJsonFile(pageFile, detected));
        HashMap<Integer, List<InteractiveObject>> byPage = new HashMap<>();
        byPage.put(1, detected);
        assertTrue(InteractiveObjectIO.saveInteractiveObjects(new File(dataDir, "interactiveObjects.json"), byPage));
        assertEquals(1, InteractiveObjectIO.loadJsonFile(new File(dataDir, "interactiveObjects.json"))
                .getJSONArray("1").length());

        // the reader's next visit of the page loads the file instead of detecting again
        List<InteractiveObject> loaded = InteractiveObjectIO.loadObjectsFromFile(pageFile, factory);
        assertEquals(1, loaded.size());
        Crossword again = (Crossword) loaded.get(0);
        assertEquals(cw.getHashString(), again.getHashString());
        assertEquals(cw.toJson().toString(), again.toJson().toString());
        assertEquals(4, again.getCells().length);
        assertEquals(6, again.getCells()[0].length);

        // letters typed into the grid are kept apart from the layout, under its hash
        cw.getCells()[0][0].setContent("R");
        cw.getCells()[2][3].setContent("H");
        File state = new File(tmp.getRoot(), "interactiveObjectsState/" + cw.getHashString() + "-4711-1.json");
        assertTrue(InteractiveObjectIO.saveObjectStateToJsonFile(state, cw));
        assertTrue(again.stateFromJson(InteractiveObjectIO.loadJsonFile(state)));
        assertEquals("R", again.getCells()[0][0].getContent());
        assertEquals("H", again.getCells()[2][3].getContent());
        assertNull(again.getCells()[1][1].getContent());

        // a damaged or unknown page file gives no objects (the manager then deletes it and detects)
        Files.write(pageFile.toPath(), "{\"objects\":[{\"type\":\"sudoku\"}]}".getBytes(StandardCharsets.UTF_8));
        assertNull(InteractiveObjectIO.loadObjectsFromFile(pageFile, factory));
        Files.write(pageFile.toPath(), "{\"objects\":[".getBytes(StandardCharsets.UTF_8));
        assertNull(InteractiveObjectIO.loadObjectsFromFile(pageFile, factory));
    }
}
