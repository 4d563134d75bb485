/*
 * Keeps a linked info panel scaled to this layout: after each layout it passes the laid-out width
 * and height to computeScale, and after each measure it calls onScaleChanged.
 */
package ru.dalrovel.ghost.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import ru.dalrovel.ghost.tabs.InfoPanelFragment;

public class CustomRelativeLayout extends RelativeLayout
{
	private InfoPanelFragment infoPanel;

    public CustomRelativeLayout(Context context, AttributeSet attr) {
        super(context, attr);
    }


    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (infoPanel != null)
            infoPanel.computeScale(right-left, bottom-top, 0, 0);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
    	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    	if (infoPanel != null)
            infoPanel.onScaleChanged();
    }

    /**
     * Until this is called with a panel, both hooks do nothing.
     */
    public void setCaller(InfoPanelFragment infoPanel)
    {
        this.infoPanel = infoPanel;
    }
}
