/*
 * Drives typing into crossword cells through one EditText laid over the active cell.
 * activateKeyboardForCell picks the cell and word direction, finds the cell to jump to next, moves
 * the field and opens the keyboard on delayed posts. onTextChanged then writes each typed letter
 * into the cell and re-activates the next cell, or steps back on deletion. currentCell,
 * currentDirection, nextCell and pendingDirection are shared by these two methods, and
 * deactivateKeyboardForCell resets them. Scroll offsets and page indices come from
 * setupCurrentScroll and setupPage, and are used to place the field and to decide which load
 * events cause a redraw.
 */
package com.obnomex.pdf.interactive.android;

import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.pdf.interactive.android.InteractiveObjectsManager.InteractivePage;
import com.obnomex.pdf.interactive.crosswords.Crossword.CELL_TYPE;
import com.obnomex.pdf.interactive.crosswords.Crossword.Cell;
import com.obnomex.pdf.interactive.crosswords.Crossword.WORD_DIRECTION;

public class CrosswordUIHelper implements TextWatcher, EvReceiver
{
    private ViewGroup parentView;
    private FrameLayout.LayoutParams editLayoutParams;
    private CrosswordEditText editText;
    /**
     * Raw indices of the one or two pages currently shown; null makes every load event trigger a
     * redraw.
     */
    private int pageIndices[];
    private InteractivePage interactivePage;
    /**
     * Scroll offsets added to the cell's scaled position when the edit field is placed.
     */
    private float scrollOffsetX;
    private float scrollOffsetY;
    private Cell currentCell;
    private WORD_DIRECTION currentDirection;
    /**
     * Cell that receives focus after the next typed letter; null ends input after that letter.
     */
    private Cell nextCell;
    /**
     * Opposite direction offered when the current cell starts both an across and a down word; a
     * tap on the neighbour in that direction is read as a request to switch.
     */
    private WORD_DIRECTION pendingDirection = null;


    public CrosswordUIHelper(ViewGroup parentView)
    {
        this.parentView = parentView;

        // Placeholder size; width, height and margins are reset for every activated cell.
        editLayoutParams = new FrameLayout.LayoutParams(100, 100, Gravity.TOP | Gravity.LEFT);

        editText = new CrosswordEditText(parentView.getContext());
        editText.setGravity(Gravity.BOTTOM);
        editText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        editText.setLayoutParams(editLayoutParams);
        editText.setFocusable(true);
        editText.setFocusableInTouchMode(true);
        parentView.addView(editText);
        editText.addTextChangedListener(this);
        // Redraws when a page's interactive objects finish loading; see uiEvent.
        EV.register("interactiveObjsLoadedForPage", this);
    }

    /**
     * value is true for a user tap and false when input advances or backs up automatically; only a
     * tap chooses a direction or offers the alternative, otherwise currentDirection is kept from
     * the previous cell. A null wordDir lets the cell choose.
     */
    public void activateKeyboardForCell(
            final Cell cell,
            boolean value,
            final WORD_DIRECTION wordDir)
    {
        if (value)
        {
            // Example: after tapping a cell where an across and a down word both start empty,
            // pendingDirection is VERTICAL; tapping the cell just below then reselects the first
            // cell going down instead of moving to the lower cell.
            if ((currentCell != null)
                    && (cell == currentCell.cellDown())
                    && (pendingDirection == WORD_DIRECTION.VERTICAL))
            {
                activateKeyboardForCell(currentCell, value, WORD_DIRECTION.VERTICAL);
                return;
            }

            if ((currentCell != null)
                    && (cell == currentCell.cellRight())
                    && (pendingDirection == WORD_DIRECTION.HORIZONTAL))
            {
                activateKeyboardForCell(currentCell, value, WORD_DIRECTION.HORIZONTAL);
                return;
            }
        }

        WORD_DIRECTION nextWordDir = null;
        currentCell = cell;

        if (value)
        {
            if (wordDir == null)
            {
                currentDirection = cell.autochooseWordDirection();
            }
            else
            {
                currentDirection = wordDir;
            }

            if (currentDirection == WORD_DIRECTION.HORIZONTAL)
            {
                currentCell.getHorizontalWord();
                currentCell.setCurrWordDirecton(currentDirection);
            }
            else if (currentDirection == WORD_DIRECTION.VERTICAL)
            {
                currentCell.getVerticalWord();
                currentCell.setCurrWordDirecton(currentDirection);
            }
            else
            {
                currentCell.setCurrWordDirecton(null);
            }

            // Offers the other direction only when the cell has no editable neighbour above and
            // left (or both are empty, or both filled), the cells right and below are editable and
            // empty, and both words are longer than two cells.
            if (
                    ((!currentCell.cellUpEditable() && !currentCell.cellLeftEditable()) ||
                            (currentCell.cellLeftEditable() && currentCell.cellLeft().isEmpty() && currentCell.cellUpEditable() && currentCell.cellUp().isEmpty()) ||
                            (currentCell.cellLeftEditable() && currentCell.cellLeft().isFilled() && currentCell.cellUpEditable() && currentCell.cellUp().isFilled()))
                            && currentCell.cellRightEditable() && currentCell.cellRight().isEmpty()
                            && currentCell.cellDownEditable() && currentCell.cellDown().isEmpty()
                            && currentCell.getHorizontalWord().length > 2 && currentCell.getVerticalWord().length > 2
                    )
            {
                if (currentDirection == WORD_DIRECTION.HORIZONTAL)
                {
                    nextWordDir = WORD_DIRECTION.VERTICAL;
                }
                else if (currentDirection == WORD_DIRECTION.VERTICAL)
                {
                    nextWordDir = WORD_DIRECTION.HORIZONTAL;
                }
            }
        }

        // Scans forward past already filled cells so typing skips letters already entered; e.g.
        // with the next two cells filled and the third empty, nextCell is the third.
        if (currentCell != null)
        {
            if (currentDirection == WORD_DIRECTION.HORIZONTAL)
            {
                nextCell = (currentCell.cellRightEditable()) ? currentCell.cellRight() : null;
                while (nextCell != null && nextCell.getType() == CELL_TYPE.EDITABLE && nextCell.isFilled())
                {
                    nextCell = (nextCell.cellRightEditable()) ? nextCell.cellRight() : null;
                }
            }
            else if (currentDirection == WORD_DIRECTION.VERTICAL)
            {
                nextCell = (currentCell.cellDownEditable()) ? currentCell.cellDown() : null;
                while (nextCell != null && nextCell.getType() == CELL_TYPE.EDITABLE && nextCell.isFilled())
                {
                    nextCell = (nextCell.cellDownEditable()) ? nextCell.cellDown() : null;
                }
            }
        }

        // Cleared on every activation that does not qualify, including automatic advances, so a
        // switch is offered only right after the tap.
        pendingDirection = nextWordDir;
        InteractiveObjectsManager.get().markEditedCell(currentCell, nextWordDir);

        // Detached so appending the cell's existing letter does not count as typing and re-enter
        // onTextChanged.
        editText.removeTextChangedListener(this);
        if (cell.getContent() != null)
        {
            editText.append(cell.getContent());
        }
        editText.addTextChangedListener(this);

        editLayoutParams.setMargins(
                Math.round(cell.scaledLeft() + scrollOffsetX),
                Math.round(cell.scaledTop() + scrollOffsetY),
                0,
                0);
        editLayoutParams.width = cell.scaledWidth();
        // Twice the cell height, capped so the field stays inside the parent; e.g. cell height 40,
        // parent height 1000 and top margin 950 give min(80, 50) = 50.
        editLayoutParams.height = Math.min(cell.scaledHeight() * 2, parentView.getHeight() - editLayoutParams.topMargin);
        editText.setLayoutParams(editLayoutParams);
        // Delayed so the new layout params apply before focus and keyboard requests; currentCell
        // is rechecked because input may have been deactivated meanwhile.
        editText.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                if (currentCell == null) return;

                if (PdfReaderActivity.get().getCurrentFocus() != null)
                {
                    PdfReaderActivity.get().getCurrentFocus().clearFocus();
                }

                editText.requestFocus();
                editText.performClick();

                PdfReaderActivity.get().showKeyboard(editText);

                if ((PdfReaderActivity.get().windowSoftInputAdjustResizeCrosswordsPageOnly()) &&
                    (currentCell != null))
                {
                    PdfReaderActivity.get().updateSoftInputMode(true);
                    parentView.postInvalidate();

                    // Waits longer for the resized window, then scrolls the parent so the cell's
                    // top-left corner sits at the view origin; a crossword on the second page adds
                    // one page width to x.
                    editText.postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if ((currentCell != null) && (parentView != null))
                            {
                                int scrollX = 0;
                                int scrollY = 0;

                                scrollX = currentCell.scaledLeft();
                                if ((currentCell.getParentCrossword() != null) && (currentCell.getParentCrossword().isOnPage2()))
                                {
                                    scrollX += currentCell.getParentCrossword().scaledPageWidth();
                                }

                                scrollY = currentCell.scaledTop();

                                parentView.scrollTo(scrollX, scrollY);
                            }
                        }
                    }, 500);
                }
            }
        }, 200);
    }

    /**
     * Clearing the cell state makes pending posted runnables and later onTextChanged calls return
     * early.
     */
    public void deactivateKeyboardForCell()
    {
        PdfReaderActivity.get().hideKeyboard(editText);
        currentCell = null;
        currentDirection = null;
        nextCell = null;
        InteractiveObjectsManager.get().markEditedCell(null, null);
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count)
    {
        if (currentCell == null) return;

        if (count > 0)
        {
            // Only the last character of the whole buffer is used, since the field's text is
            // appended to rather than replaced; it is uppercased before storing.
            String str = String.valueOf(s.charAt(s.length() - 1)).toUpperCase();
            currentCell.setContent(str);

            if (nextCell == null)
            {
                deactivateKeyboardForCell();
            }
            else
            {
                // Passing false keeps the current direction and clears pendingDirection.
                activateKeyboardForCell(nextCell, false, null);
            }

            parentView.postInvalidate();
        }
        else
        {
            // count 0 means characters were removed.
            Cell cell = null;

            // Backspace on an empty cell clears the previous cell in the word's direction and
            // moves there; on a filled cell it only clears the current cell and stays.
            if (currentCell.isEmpty())
            {
                if (currentCell.getCurrWordDirection() == WORD_DIRECTION.HORIZONTAL)
                {
                    cell = currentCell.cellLeft();
                }
                else if (currentCell.getCurrWordDirection() == WORD_DIRECTION.VERTICAL)
                {
                    cell = currentCell.cellUp();
                }

                if (cell != null)
                {
                    cell.setContent(null);
                    activateKeyboardForCell(cell, false, null);
                }
                else
                {
                    // At the start of the word, lets the cell choose a new direction and retries
                    // stepping back in it; if there is still no previous cell, input ends.
                    if (currentCell.autochooseWordDirectionAfterDeleteCurrCell() != null)
                    {
                        if (currentCell.getCurrWordDirection() == WORD_DIRECTION.HORIZONTAL)
                        {
                            cell = currentCell.cellLeft();
                        }
                        else if (currentCell.getCurrWordDirection() == WORD_DIRECTION.VERTICAL)
                        {
                            cell = currentCell.cellUp();
                        }

                        if (cell == null)
                        {
                            deactivateKeyboardForCell();
                        }
                        else
                        {
                            cell.setContent(null);
                            activateKeyboardForCell(cell, false, null);
                        }
                    }
                    else
                    {
                        deactivateKeyboardForCell();
                    }
                }
            }
            else
            {
                currentCell.autochooseWordDirectionAfterDeleteCurrCell();
                currentCell.setContent(null);
            }
        }

        parentView.postInvalidate();
    }

    @Override
    public void afterTextChanged(Editable s)
    {

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after)
    {

    }

    /**
     * Stored offsets take effect only on the next activation; a field already placed is not moved.
     */
    public void setupCurrentScroll(float scrollX, float scrollY)
    {
        scrollOffsetX = scrollX;
        scrollOffsetY = scrollY;
    }

    public void setupPage(int indices[])
    {
        this.pageIndices = indices;
    }

    @Override
    public boolean uiEvent(String msg, Object data)
    {
        if (msg.equals("interactiveObjsLoadedForPage"))
        {
            interactivePage = (InteractivePage) data;

            // Redraws only if the loaded page is the first shown page, or the second when two are
            // shown.
            if ((pageIndices == null) ||
                    (interactivePage.rawPageIdx == pageIndices[0]) ||
                    (pageIndices.length != 1) && (interactivePage.rawPageIdx == pageIndices[1]))
            {
                parentView.postInvalidate();
            }

            // The message counts as handled whether or not a redraw happened.
            return true;
        }

        return false;
    }
}
