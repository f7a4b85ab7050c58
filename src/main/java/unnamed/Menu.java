/*
 * Keeps a sliding window of item panes built from an ItemList, holding at most visibleRange panes
 * on each side of the selection. It scrolls them horizontally or vertically with an eased
 * animation. setDataModel and rebuildItems build the window around pendingIndex once the model is
 * ready, and attach to the model otherwise. selectItem moves the selection: purgeOrCreate adds or
 * drops panes at either end, then the current and target scroll offsets are recomputed.
 * paintOverlay animates by moving imageX/imageY a fraction of the way toward targetX/targetY on
 * each step, and removes itself when close. The structural changes in selectItem and rebuildItems
 * run between lockRender and unlockRender.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * <code>Menu</code> implements a UiComponent container which models its children
 * as pages. It also allows access to a previous and next item.
 */
public abstract class Menu extends UiComponent 
{
    public ItemList                  dataModel;
    public PaneListener              listener;
    
    /**
     * The maximum number of panes kept on each side of the selection; with 20, the window holds at
     * most 41 panes.
     */
    public int                       visibleRange    = 20;
    public boolean                   animate         = true;

    // 0: horizontal, 1: vertical
    public int                       orientation     = 1;
    /**
     * When true, moving before the first model item or past the last one wraps to the other end
     * instead of clamping.
     */
    public boolean                   circular        = false;

    /**
     * Added to every child's position in paintMenu, on top of the scroll offset.
     */
    public int                       paddingX;
    public int                       paddingY;

    /**
     * The absolute model index to centre the window on at the next rebuild. It is set when the
     * position is preserved across a model change, or when a selection arrives before any panes
     * exist.
     */
    public int                       pendingIndex    = 0;
    /**
     * selectIndex is relative to firstIndex and indexes children directly; firstIndex and
     * lastIndex are the absolute model indices of the first and last pane in the window.
     */
    public int                       selectIndex     = 0;
    public int                       firstIndex      = 0;
    public int                       lastIndex       = 0;

    public int                       itemStyle       = 1;

    // image offset for animation
    public int                       imageX          = 0;
    public int                       imageY          = 0;

    /**
     * The offsets at which the selected pane sits at the menu origin; imageX and imageY move
     * toward these during animation.
     */
    public int                       targetX         = 0;
    public int                       targetY         = 0;

    /**
     * The fraction of the remaining distance covered by each animation step.
     */
    public double                    animationRatio  = 0.3;

    /**
     * Set while rebuildItems runs, so that a second concurrent rebuild returns at once.
     */
    private boolean                  rebuilding      = false;

    public Menu(PaneListener listener) 
    {
        this.listener = listener;
        this.commandListener = listener;
    }

    // Resets the current image offsets to the origin
    public final void resetOffsets() 
    {
        imageX = 0;
        imageY = 0;
    }

    public final int getType() 
    {
        return 2;
    }

    public final Object getSelectedData() 
    {
        if (hasDataModel()) 
        {
            return ((TabPane)getSelectedItem()).data;
        } 
        else 
        {
            return null;
        }
        
    }
    
    /**
     * Builds the pane for one model element; addItem calls it for each pane added to the window.
     */
    public abstract TabPane createItem(Object in_tabPaneData);
    
    public void setDataModel(ItemList in_dataModel) 
    {
        setDataModel(in_dataModel, false);
    }
    
    /**
     * With preservePosition, the current absolute selection is captured before the model is
     * replaced and becomes the centre of the rebuild, clamped to the new model's size. Otherwise
     * the earlier pendingIndex is reused.
     */
    public final void setDataModel(ItemList in_dataModel, boolean preservePosition) 
    {
        DebugLog.log("Menu.setDataModel with in_dataModel: " + in_dataModel, 11, DebugLog.CAT_MENU);

        if (preservePosition) 
        {
            pendingIndex = getSelectedAbsoluteIndex();
        }
        dataModel = in_dataModel;
        rebuildItems();
    }

    public final boolean hasDataModel() 
    {
        return (dataModel != null && dataModel.isReady());
    }

    /**
     * True until addChild first creates the vector.
     */
    public final boolean hasNoChildren() 
    {
        return (children == null);
    }

    /**
     * This getter and the next two return -1 when the model is missing, not ready or empty.
     */
    public final int getFirstIndex() 
    {
        if (hasDataModel() && dataModel.size() != 0) {
            return firstIndex;
        } 
        else 
        {
            return -1;
        }
    }

    public final int getSelectedIndex() 
    {
        if (hasDataModel() && dataModel.size() != 0) 
        {
            return selectIndex;
        } 
        else 
        {
            return -1;
        }
    }

    /**
     * Returns absolute index within current ItemList datamodel, i.e.
     * selectIndex + firstIndex.
     */
    public final int getSelectedAbsoluteIndex() 
    {
        if (hasDataModel() && dataModel.size() != 0) {
            return selectIndex + firstIndex;
        } 
        else {
            return -1;
        }
    }

    /**
     * Returns current selected item in list. Use getSelectedData
     * to get the data model object instead.
     */
    public final TabPane getSelectedItem() 
    {
        if (hasDataModel() && dataModel.size() != 0) {
            return (TabPane) children.elementAt(selectIndex);
        } 
        else {
            return null;
        }
    }

    /**
     * The argument is relative to the selection: -1 is the previous pane, 1 the next and 0 the
     * selected one; null is returned outside the window.
     */
    public final TabPane getItemAt(int in_itemIndex) 
    {
        if ((selectIndex + in_itemIndex) < children.size() && (selectIndex + in_itemIndex)>=0) 
        {
            return (TabPane)children.elementAt(selectIndex + in_itemIndex);
        } 
        else {
            return null;
        }
    }
    
    /**
     * itemStyle is recorded only when panes exist, so with no panes this call does not change the
     * style used for panes created later.
     */
    public final void setItemStyle(int in_style) 
    {
        if (children != null && children.size() > 0) 
        {
            for (int i=0; i<children.size(); i++) 
            {
                ((TabPane)children.elementAt(i)).setStyle(in_style);
            }
            itemStyle = in_style;
        }
    }


    public final boolean selectNext() 
    {
        return moveNext(true);
    }

    public final boolean selectPrevious() 
    {
        return movePrevious(true);
    }

    /**
     * Moves are relative to the current pane; selectItem clamps or wraps the resulting index.
     */
    public final boolean moveNext(boolean doAnimation) 
    {
        return selectItem(selectIndex + 1, doAnimation);
    }

    public final boolean movePrevious(boolean doAnimation) 
    {
        return selectItem(selectIndex - 1, doAnimation);
    }

    /**
     * Selects an item at a given page number
     */
    public boolean selectItem(int in_selectIndex, boolean isAnimate) 
    {
        if (children != null) 
        {
            if (in_selectIndex<0) 
            {
                if (!circular) 
                {
                    in_selectIndex = 0;
                } 
                else 
                {
                    firstIndex = 0;
                    in_selectIndex = in_selectIndex + dataModel.size();
                }
            } 
            else if (in_selectIndex + firstIndex >= dataModel.size()) 
            {
                if (!circular) 
                {
                    in_selectIndex = dataModel.size() - 1 - firstIndex;
                } 
                else 
                {
                    // back to the first item, relative to the items kept
                    in_selectIndex = in_selectIndex - dataModel.size();
                }
            }

            // if the item is same as current, we still need to reselect to set states
            if (in_selectIndex == selectIndex) 
            {
                // Selecting the current pane changes no panes; it only refreshes states and snaps
                // the offsets to the target without animation.
                MainCanvas.instance.lockRender();
                updateTargetOffsetAndStates();
                imageX = targetX;
                imageY = targetY;
                
                MainCanvas.instance.render();
                MainCanvas.instance.unlockRender();
                
                return true;
            }

            // acquire lock
            MainCanvas.instance.lockRender();

            DebugLog.log("selectItem: m_selectIndex: " + selectIndex + ", " + "in_selectIndex: " + in_selectIndex, 11, DebugLog.CAT_MENU);

            // process new item in items
            int o_selectIndex = selectIndex;
            // effectiveChange counts the panes added at the start, negative when panes are
            // removed. Example: with firstIndex 10 and selectIndex 20, a move to 21 drops one pane
            // at the start. The old selection now sits at 19, and updateCurrentOffset(20 - 1)
            // keeps the view where it was before animating.
            int effectiveChange = purgeOrCreate(in_selectIndex);
            
            updateTargetOffsetAndStates();
            // current offset follows the old selection, shifted by the items added or removed at the start
            updateCurrentOffset(o_selectIndex + effectiveChange);
            updateTargetOffsetAndStates();

            // paintOverlay then moves the offsets step by step and removes the overlay on arrival.
            if (isAnimate && this.animate) 
            {
                // add as component, to be animated along with regular display list
                MainCanvas.instance.addOverlay(this);
            } 
            else 
            {
                // no animation, just reflect offsets
                imageX = targetX;
                imageY = targetY;
                // since unlock does implicit render, we need to acquire lock and render again.
                MainCanvas.instance.lockRender();
                MainCanvas.instance.render();
                MainCanvas.instance.unlockRender();
            }
            
            // release lock
            MainCanvas.instance.unlockRender();

            return true;
        } 
        else 
        {
            // selected a new index before construction is complete,
            // pend it until complete
            this.pendingIndex = in_selectIndex;
            return false;
        }
    }

    /**
     * Rebuilds items upon notification that all data is ready
     */
    public void onDataSourceLoaded(ItemList in_dataSource) 
    {
        DebugLog.log("Menu.onDataSourceLoaded with in_dataSource: " + in_dataSource, 11, DebugLog.CAT_MENU);
        rebuildItems();
    }

    /**
     * Centres a window of up to visibleRange panes on each side of pendingIndex. Example with 100
     * items, a range of 20 and pendingIndex 5: selectIndex 20, firstIndex -15, lastIndex 25, and
     * clamping then gives firstIndex 0 and selectIndex 5. Requires a non-empty model, which
     * rebuildItems ensures.
     */
    public final void computeVisibleRange() 
    {
        // clamp out of bounds pending index to the data model
        if (pendingIndex < 0) 
        {
            pendingIndex = 0;
        } 
        else if (pendingIndex >= dataModel.size() - 1) 
        {
            pendingIndex = dataModel.size() - 1;
        }
        selectIndex = visibleRange;
        firstIndex = pendingIndex - visibleRange;
        lastIndex = pendingIndex + visibleRange;

        // clamp for off edge of list
        if (firstIndex < 0) 
        {
            selectIndex = selectIndex + firstIndex;
            firstIndex = 0;
        }

        if (lastIndex > dataModel.size() - 1) 
        {
            lastIndex = dataModel.size() - 1;
        }
    }
    
    /**
     * Called following data ready event, constructing menu items according to
     * current offsets from index. If the data model is not ready yet, attaches
     * to it to be notified when loaded.
     */
    public final void rebuildItems() 
    {
        if (dataModel.isReady()) 
        {
            if (dataModel.size() > 0) 
            {
                // a paint and the loader may both build the items of the same loaded model: one does
                synchronized (this) 
                {
                    // Only the test and set of the flag are synchronized; a caller that finds a
                    // rebuild running returns without rebuilding.
                    if (rebuilding) 
                        return;
                    rebuilding = true;
                }
                MainCanvas.instance.lockRender();
                
                removeAllChildren();
                computeVisibleRange();
    
                // lastIndex is inclusive, hence the + 1.
                for (int i = firstIndex; i < lastIndex + 1; i++) 
                {
                    addItem(dataModel.getItem(i), false);
                }
    
                // layout according to selected index
                updateTargetOffsetAndStates();
                // The offsets snap to the target, so a rebuild shows the selection in place
                // without animation.
                imageX = targetX;
                imageY = targetY;
                rebuilding = false;
    
                MainCanvas.instance.unlockRender();
            } 
        } 
        else 
        {
            dataModel.attach(this);
        }
    }

    /**
     * Reshapes the window so that it spans visibleRange panes on each side of in_selectIndex
     * (relative to the old firstIndex), clipped to the model, and returns the number of panes
     * added at the start. The desired start is max(absolute selection - visibleRange, 0). For
     * example, firstIndex 10 and in_selectIndex 21 give max(11, 0) - 10 = 1, so one pane is
     * removed at the start.
     */
    public final int purgeOrCreate(int in_selectIndex)
    {
        // Add/remove items to cache based on requested in_selectIndex
        // and current cache indexes, so we stay no more than
        // visibleRange away from the selection
        int effectiveChange = 0;
        selectIndex = in_selectIndex;

        int firstIndexChange = 0;
        int lastIndexChange = 0;
        firstIndexChange = Math.max(firstIndex + selectIndex - visibleRange, 0) - firstIndex;
        effectiveChange = -firstIndexChange;

        // we need to generate an add or remove
        if (firstIndexChange < 0) 
        {
            // create new items at start
            for (int i = 0; i < -firstIndexChange; i++) 
            {
                DebugLog.log("***purgeOrCreate: creating new item at start, from m_dataModel.elementAt(" + (firstIndex + i) + ")", 11, DebugLog.CAT_MENU);
                // Each earlier element is inserted at position 0, working backwards from
                // firstIndex - 1, so the panes end up in model order.
                addItem(dataModel.getItem(firstIndex - 1 - i), true);
            }
        } 
        else if (firstIndexChange > 0) 
        {
            synchronized (children) 
            {
                // remove items at start
                for (int i = 0; i < firstIndexChange && children.size() > 0; i++) 
                {
                    DebugLog.log("***purgeOrCreate: removing item at start", 11, DebugLog.CAT_MENU);
                    children.removeElementAt(0);
                }
            }
        }
        // Rebases selectIndex onto the new firstIndex so that it still points at the requested
        // pane.
        selectIndex -= firstIndexChange;
        firstIndex += firstIndexChange;
        if (children.isEmpty()) 
        {
            // An emptied window sets lastIndex just before firstIndex, so the end additions below
            // start at firstIndex.
            lastIndex = firstIndex - 1;
        }
        // The desired end is min(absolute selection + visibleRange, size - 1). Continuing the
        // example with 100 items, firstIndex 11 and selectIndex 20 give min(51, 99) = 51. That is
        // one more than a lastIndex of 50, so one pane is appended.
        lastIndexChange = Math.min(firstIndex + selectIndex + visibleRange, dataModel.size() - 1) - lastIndex;
        DebugLog.log("purgeOrCreate: m_lastIndex, new last index, o_lastIndexChange: " + lastIndex + ", " + Math.min(firstIndex + selectIndex + visibleRange + 1, dataModel.size() - 1) + ", " + lastIndexChange, 11, DebugLog.CAT_MENU);

        // we need to generate an add or remove
        if (lastIndexChange > 0) 
        {
            // create new items at end
            for (int i = 0; i < lastIndexChange; i++) 
            {
                DebugLog.log("***purgeOrCreate: creating new item at end, from m_dataModel.elementAt(" + (lastIndex + 1 + i) + ")", 11, DebugLog.CAT_MENU);
                addItem(dataModel.getItem(lastIndex + 1 + i), false);
            }
        } 
        else if (lastIndexChange < 0) 
        {
            synchronized (children) 
            {
                // remove items at end
                for (int i = 0; i < -lastIndexChange && children.size() > 0; i++) 
                {
                    DebugLog.log("***purgeOrCreate: removing item at end", 11, DebugLog.CAT_MENU);
                    children.removeElementAt(children.size() - 1);
                }
            }
        }
        lastIndex += lastIndexChange;
        return effectiveChange;
    }


    /**
     * Routine to add an item, creating its pane
     */
    public final void addItem(Object in_tabPaneData, boolean atFront) 
    {
        TabPane sp;
        sp = createItem(in_tabPaneData);
        addChild(sp, atFront);

        // now set up its layout
        sp.setStyle(this.itemStyle);

        // fire event
        listener.onAction(this, sp, sp.data);
    }

    /**
     * Routine to add a child page at front or end
     */
    public final int addChild(UiComponent childComp, boolean atFront) 
    {
        if (getType() == 1) 
            throw new IllegalStateException("Cannot add components to leaf");
        if (children == null) 
            children = new Vector(1, 2);

        if (!children.contains(childComp)) 
        {
            if (atFront) 
            {
                children.insertElementAt(childComp, 0);
                return 0;
            } 
            else 
            {
                children.insertElementAt(childComp, children.size());
                return children.size() - 1;
            }
        } 
        else 
        {
            throw new IllegalStateException("Component is child already!");
        }
    }

    /**
     * True when the child's left or right edge lies within the menu's horizontal span, or its top
     * or bottom edge lies within the vertical span.
     */
    public final boolean intersectsBounds(TabPane in_childPane)
    {
        if ((in_childPane.posX >= this.posX && in_childPane.posX < this.posX + this.width) || 
            (in_childPane.posY >= this.posY && in_childPane.posY < this.posY + this.height) || 
            (in_childPane.posX + in_childPane.width >= this.posX && in_childPane.posX + in_childPane.width < this.posX + this.width) || 
            (in_childPane.posY + in_childPane.height >= this.posY && in_childPane.posY + in_childPane.height < this.posY + this.height))
        {
            return true;
        }
        
        return false;
    }
    
    /**
     * Lays the panes out in a row or column from the menu origin, each one after the sizes of
     * those before it, shifted by imageX/imageY and the padding. The image offset is minus the
     * space before the selected pane, so at rest the selection lands at the origin. Non-selected
     * panes are painted first and the selected one last, so it overlaps them.
     */
    public void paintMenu(Graphics g) 
    {
        int offsetX = 0;
        int offsetY = 0;

        // save translation
        int o_translateX = g.getTranslateX();
        int o_translateY = g.getTranslateY();
        // The clip origin is converted to absolute coordinates so that it can be reapplied after
        // each child resets the translation to zero.
        int o_clipX = o_translateX + g.getClipX();
        int o_clipY = o_translateY + g.getClipY();
        int o_clipWidth = g.getClipWidth();
        int o_clipHeight = g.getClipHeight();
        DebugLog.log("Menu.paintMenu (" + this + ") clip dimensions: " + o_clipX + ", " + o_clipY + ", " + o_clipWidth + ", " + o_clipHeight, 11, DebugLog.CAT_MENU);
        DebugLog.log("Menu.paintMenu (" + this + ") menu dimensions: " + posX + ", " + posY + ", " + width + ", " + height, 11, DebugLog.CAT_MENU);

        getSelectedAbsoluteIndex();

        // draw all child components with appropriate offset
        if (children != null) 
        {
            for (int i = 0; i < children.size(); i++) 
            {
                TabPane child = (TabPane) children.elementAt(i);
                child.posX = this.posX + offsetX + imageX + paddingX;
                child.posY = this.posY + offsetY + imageY + paddingY;
                if (i != selectIndex) 
                {
                    if (intersectsBounds(child))
                    {
                        // paint all non-selected items first
                        child.setState(1);

                        g.translate(-g.getTranslateX(), -g.getTranslateY());
                        g.setClip(o_clipX, o_clipY, o_clipWidth, o_clipHeight);

                        // paint children at offset (posX, posY)
                        g.translate(child.posX, child.posY);
                        // reapply clip according to child
                        g.clipRect(0, 0, child.getTabWidth(), child.getTabHeight());

                        child.paint(g);
                    }
                } 
                else if (i == selectIndex) 
                {
                    if (intersectsBounds(child))
                    {
                        // selected item is painted after the loop
                        child.setState(2);
                    }
                }

                // Advances the running offset by this pane's size along the orientation axis,
                // whether or not the pane was painted.
                switch (orientation) 
                {
                    case 0:
                        offsetX += child.getTabWidth();
                        break;
                    case 1:
                        offsetY += child.getTabHeight();
                        break;
                }
            }

            // paint selected after non-selected
            TabPane child = (TabPane) children.elementAt(selectIndex);
            g.translate(-g.getTranslateX(), -g.getTranslateY());
            g.setClip(o_clipX, o_clipY, o_clipWidth, o_clipHeight);

            g.translate(child.posX, child.posY);
            // reapply clip according to child
            g.clipRect(0, 0, child.getTabWidth(), child.getTabHeight());
            child.paint(g);
        }

        // restore translation and clip
        g.translate(o_translateX - g.getTranslateX(), o_translateY - g.getTranslateY());
        g.setClip(o_clipX - o_translateX, o_clipY - o_translateY, o_clipWidth, o_clipHeight);
    }

    public final void onFocus() 
    {
    }

    /**
     * Compute new target image offsets and refresh states.
     */
    public final void updateTargetOffsetAndStates() 
    {
        int offsetX = 0;
        int offsetY = 0;

        if (this.animate) 
        {
            for (int i = 0; i < children.size(); i++) 
            {
                TabPane child = (TabPane) children.elementAt(i);
                if (i == selectIndex) 
                {
                    child.setState(2);
                    if (orientation == 0) 
                    {
                        targetX = -offsetX;
                    } 
                    else if (orientation == 1) 
                    {
                        targetY = -offsetY;
                    }
                } else 
                {
                    child.setState(1);
                    if (i < selectIndex) 
                    {
                        if (orientation == 0) 
                            offsetX += child.getTabWidth();
                        else if (orientation == 1) 
                            offsetY += child.getTabHeight();
                    }
                }
            }
        } 
        else 
        {
            targetX = 0;
            targetY = 0;
        }
        DebugLog.log("Menu.updateTargetOffsetAndStates: m_imageXOffset, m_imageYOffset: " + imageX + ", " + imageY, 15, DebugLog.CAT_MENU);
        DebugLog.log("Menu.updateTargetOffsetAndStates: m_targetImageXOffset, m_targetImageYOffset: " + targetX + ", " + targetY, 15, DebugLog.CAT_MENU);
    }

    /**
     * Snaps the current offset to the selected pane; the target is unchanged.
     */
    public final void reselectCurrent() 
    {
        updateCurrentOffset(getSelectedIndex());
    }
    
    /**
     * Uses the same summation as the target offset but writes imageX/imageY for the pane at
     * in_selectIndex; an index outside the window leaves them unchanged.
     */
    public void updateCurrentOffset(int in_selectIndex) 
    {
        if (children == null) 
            return;

        int offsetY = 0;
        int offsetX = 0;
        for (int i = 0; i < children.size(); i++) 
        {
            TabPane child = (TabPane) children.elementAt(i);
            if (i == in_selectIndex) 
            {
                if (orientation == 0) 
                    imageX = -offsetX;
                else if (orientation == 1) 
                    imageY = -offsetY;
            } 
            else if (i < in_selectIndex) 
            {
                if (orientation == 0) 
                    offsetX += child.getTabWidth();
                else if (orientation == 1) 
                    offsetY += child.getTabHeight();
            }
        }

        DebugLog.log("Menu.updateCurrentOffset: m_imageXOffset, m_imageYOffset: " + imageX + ", " + imageY, 17, DebugLog.CAT_MENU);
        DebugLog.log("Menu.updateCurrentOffset: m_targetImageXOffset, m_targetImageYOffset: " + targetX + ", " + targetY, 17, DebugLog.CAT_MENU);
    }

    public void paint(Graphics g) 
    {
        if (hasDataModel()) 
        {
            paintMenu(g);
        }
    }

    /**
     * Performs one animation step; returns false once the target offset is reached.
     */
    public final boolean paintOverlay(Graphics g) 
    {
        DebugLog.log("Menu.paintAnim", 11, DebugLog.CAT_MENU);

        // Done once both axes are within 1 px of the target; the offsets then snap, the menu
        // leaves the overlay list and one more render is made.
        if (targetX + 2 > imageX && targetX - 2 < imageX 
                && targetY + 2 > imageY && targetY - 2 < imageY) 
        {
            // snap to rest, finish
            imageX = targetX;
            imageY = targetY;
            
            MainCanvas.instance.removeOverlay(this);
            
            MainCanvas.instance.lockRender();
            
            MainCanvas.instance.render();
            
            MainCanvas.instance.unlockRender();
            
            return false;
        }
        // Rounding away from zero makes every step move at least 1 px. From imageY 0 to -90 with
        // ratio 0.3, the steps are -27, then floor(-18.9) = -19, and so on.
        int deltaX = (targetX - imageX > 0) ?
          (int) Math.ceil((targetX-imageX) * animationRatio):
          (int) Math.floor((targetX-imageX) * animationRatio);
        int deltaY = (targetY - imageY > 0) ?
          (int) Math.ceil((targetY-imageY) * animationRatio):
          (int) Math.floor((targetY-imageY) * animationRatio);

        // do a render step
        for (int i = 0; i < children.size(); i++) 
        {
            UiComponent child = (UiComponent) children.elementAt(i);
            child.setBounds(child.posX + deltaX, child.posY + deltaY, child.width, child.height);
        }
        
        // repaint background and page
        MainCanvas.instance.paintBackground(g);
        
        listener.paintPage(this, g);
        imageX += deltaX;
        imageY += deltaY;
        // now paint front
        paintMenu(g);


        // Returning true keeps the animation running for another step.
        return true;
    }

}
