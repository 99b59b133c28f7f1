/*
 * Drives a ViewPager that shows a DVR's live channels either one per page (single view) or
 * QUAD_NUM per page in a 2x2 grid. initChannelViews builds a page layout, a ChannelView stream and
 * a wrapping DVRChannelView for each channel. applyLayout then places the channel views into the
 * page layouts for the current mode, and the adapter's page count follows that mode. selectedIndex
 * is the shared state: clicks, swipes and selectChannel set it, and the recording, audio,
 * snapshot, dome and status calls all act on the stream at that index. setCommander must run
 * before initChannelViews and the layout methods, because they read the login info it stores.
 */
package com.jalsaria.droidguard.ui;

import android.graphics.Color;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.jalsaria.constants.DomeActionEnum;
import com.jalsaria.model.DVRLogin;
import com.jalsaria.model.EventInfo;
import com.jalsaria.system.DebugMessage;
import com.jalsaria.utils.DVRHttpCmder;
import com.jalsaria.utils.interfaces.IFPSListener;
import com.jalsaria.utils.interfaces.ISDFullCallback;
import com.jalsaria.utils.interfaces.IScaleViewListener;
import com.jalsaria.view.ChannelView;
import com.jalsaria.view.DVRChannelView;

import java.util.ArrayList;
import java.util.Iterator;

//DVR裝置上的影像頻道控制器(包含ViewPager, ChannelView)
public class LiveChannelPager implements CustomViewPager.SizeChangeListener, IScaleViewListener, IFPSListener
{
	private DVRHttpCmder httpCmder;
	private DVRLogin dvrLogin;
	private CustomViewPager viewPager;
	private DVRLiveActivity liveActivity;
	private ArrayList pageLayouts; //每個頁面的layout
	private ArrayList channelViews; //影像頻道清單(DVRChannelView包含ChannelView)
	private ArrayList streamViews; //影像頻道的數據清單(ChannelView)
	/**
	 * Cached from the login info by initChannelViews; selectChannel uses it as the upper bound for
	 * 1-based channel numbers.
	 */
	private int channelCount;
	private boolean singleView = false; //true為全螢幕模式， false為多螢幕模式
	/**
	 * When true, cell heights come from the pager width at 4:3; when false, from the pager height.
	 */
	private boolean fitWidth = true;
	/**
	 * Makes the first sizeChanged send message 5 and every later one send message 6.
	 */
	private boolean sizeInitialized = false;
	private int selectedIndex = 0; // global channel index (from 0)
	
	public LiveChannelPager(DVRLiveActivity liveActivity, CustomViewPager viewPager)
	{
		this.pageLayouts = new ArrayList();
		this.channelViews = new ArrayList();
		this.streamViews = new ArrayList();
		this.liveActivity = liveActivity;
		this.viewPager = viewPager;
		this.viewPager.setListener(this);
		// The lists are created first because setting the adapter can query its page count
		// straight away.
		this.viewPager.setAdapter(new ChannelPagerAdapter());
	}
	
	/**
	 * The pages are pageLayouts entries. In single view page n holds channel n; in grid view page
	 * n holds channels n*QUAD_NUM up to the next page's first channel, as placed by
	 * layoutGridPages.
	 */
	class ChannelPagerAdapter extends PagerAdapter
	{
		/**
		 * Detaches the page layout and frees the pixel buffers of every stream shown on that page.
		 */
		@Override
		public void destroyItem(ViewGroup container, int position, Object object)
		{
			((ViewPager)container).removeView((View)pageLayouts.get(position)); //移除影像頻道
			if (singleView)
			{
				((ChannelView)streamViews.get(position)).releasePixel(); //重置像素
			}
			else
			{
				// The range is clipped to the stream count: with four per page and 6 channels,
				// page 1 releases streams 4 and 5 only.
				for (int i = (position * DVRHttpCmder.QUAD_NUM); (i < ((position + 1) * DVRHttpCmder.QUAD_NUM)) && (i < streamViews.size()); i++) //多螢幕清除4頻道的像素
				{
					((ChannelView)streamViews.get(i)).releasePixel();
				}
			}
		}
		
		/**
		 * In grid mode this is a ceiling division. For example, 6 layouts give 6/4 = 1 with
		 * remainder 2, so 2 pages.
		 */
		@Override
		public int getCount()
		{
			int count;
			if (singleView) //全螢幕的情況
			{
				count = pageLayouts.size();
			}
			else
			{
				count = pageLayouts.size() / DVRHttpCmder.QUAD_NUM; //除以4螢幕的生成方式
				if (pageLayouts.size() % DVRHttpCmder.QUAD_NUM != 0) //沒有整除的情況
				{
					count++;
				}
			}
			return count;
		}
		
		/**
		 * The layout itself is the page key, so isViewFromObject can match it by identity.
		 */
		@Override
		public Object instantiateItem(ViewGroup container, int position)
		{
			((ViewPager)container).addView((View)pageLayouts.get(position), 0); //增加影像頻道
			
			return pageLayouts.get(position);
		}
		
		@Override
		public void notifyDataSetChanged()
		{
			super.notifyDataSetChanged();
		}
		
		@Override
		public boolean isViewFromObject(View view, Object object)
		{
			return (view == object);
		}
	}
	
	/**
	 * Empties every page so each channel view can be added again under a new parent, since an
	 * Android view cannot be added while it still has one.
	 */
	private void clearPageViews()
	{
		for (int i = 0; i < pageLayouts.size(); i++)
		{
			RelativeLayout page = (RelativeLayout)pageLayouts.get(i);
			if (page.getChildCount() > 0)
			{
				page.removeAllViews();
				page.invalidate();
			}
		}
	}
	
	/**
	 * animate=true only updates the layout params of views that are already placed; false clears
	 * all pages, re-adds the views and refreshes the pager.
	 */
	public void applyLayout(boolean animate)
	{
		if (singleView)
		{
			layoutSingleChannel(animate); //全螢幕一個頻道
		}
		else
		{
			layoutGridPages(animate); //多螢幕4個頻道
		}
	}
	
	public boolean isChannelRecording()
	{
		// Guard for the case of no channels. The other selectedIndex accessors below assume at
		// least one stream.
		if (streamViews.size() == 0)
		{
			return false;
		}
		return ((ChannelView)streamViews.get(selectedIndex)).isRecord();
	}
	
	public boolean isRecordTimeTooShort()
	{
		return ((ChannelView)streamViews.get(selectedIndex)).isRecordTimeTooShort();
	}
	
	public boolean isChannelRecordingNow()
	{
		return ((ChannelView)streamViews.get(selectedIndex)).isRecordingNow();
	}
	
	public final boolean isSingleView()
	{
		return singleView;
	}
	
	public void recordCurrentStream()
	{
		((ChannelView)streamViews.get(selectedIndex)).recordStream();
	}
	
	/**
	 * Undoes the lock set by showEventChannel: the selected channel becomes clickable again and
	 * swiping is allowed.
	 */
	public void enablePaging()
	{
		DVRChannelView channelView = (DVRChannelView)channelViews.get(selectedIndex);
		channelView.setClickable(true);
		viewPager.setAllowPaging(true);
	}
	
	/**
	 * FPS listener callback from the stream views; httpCmder must already be set by setCommander.
	 */
	@Override
	public void onNeedToSetBandWidthLow()
	{
		httpCmder.setBandWidth(DVRHttpCmder.BANDWIDTH_LOW);
	}
	
	@Override
	public void onScaleEnd()
	{
		viewPager.setScaling(false);
	}
	
	@Override
	public void onScaleStart()
	{
		viewPager.setScaling(true);
	}
	
	/**
	 * Grid layout: each page gets up to QUAD_NUM cells of half the pager width.
	 */
	private void layoutGridPages(boolean animate)
	{
		if (!animate)
		{
			clearPageViews();
		}
		
		// Ceiling of the channel count over QUAD_NUM, computed from the login info rather than the
		// list size.
		int gridPageCount = dvrLogin.getChannelNum() / DVRHttpCmder.QUAD_NUM;
		//不整除的情況
		if ((dvrLogin.getChannelNum() % DVRHttpCmder.QUAD_NUM) != 0)
		{
			gridPageCount ++;
		}
		int pagerWidth = viewPager.getWidth(); //影像頻道的寬度
		int pagerHeight = viewPager.getHeight(); //影像頻道的高度
		int channelWidth = pagerWidth / 2; //單格影像頻道的寬度(寬度的一半)
		// Example: a pager width of 800 gives channelWidth 400 and channelHeight 400/4*3+40 = 340.
		// Integer division truncates before the multiplication.
		int channelHeight = (pagerWidth / 2) / 4 * 3 + 40; // 4:3 的實作方法 + 40
		if (!fitWidth)
		{
			channelHeight = pagerHeight / 2; //單格影像頻道的高度(高度的一半)
		}
		for (int i = 0; i < gridPageCount; i++)
		{
			RelativeLayout page = (RelativeLayout)pageLayouts.get(i);
			for (int j = 0; j < DVRHttpCmder.QUAD_NUM; j++)
			{
				int index = i * DVRHttpCmder.QUAD_NUM + j; //指定影像頻道索引(第?頻道)
				if (index >= dvrLogin.getChannelNum())
				{
					break; //超過影像頻道數量
				}
				DVRChannelView channelView = (DVRChannelView)channelViews.get(index); //DVRChannelView為監控影像頻道
				ChannelView streamView = (ChannelView)streamViews.get(index); //ChannelView為影像數據
				streamView.setAutoSetScaleListener(false);
				channelView.hideTime(true);
				RelativeLayout.LayoutParams pageParams = new RelativeLayout.LayoutParams(channelWidth, channelHeight);
				// Odd cells shift right by one cell width. Cells past the first row shift down by
				// one cell height plus a 1-pixel gap.
				if (j % 2 != 0) //第1、3格放在右半邊
				{
					pageParams.leftMargin = channelWidth;
				}
				if (j > 1) //第2、3格放在下半部
				{
					pageParams.topMargin = channelHeight + 1;
				}
				//一般顯示影像頻道
				if (!animate)
				{
					page.addView(channelView, pageParams);
				}
				else
				{
					//切換顯示影像頻道 (異動)
					channelView.setLayoutParams(pageParams);
				}
			}
		}
		if (!animate)
		{
			viewPager.getAdapter().notifyDataSetChanged();
			// Shows the page that contains the selected channel; for example, channel index 6 with
			// four per page goes to page 1.
			viewPager.setCurrentItem(selectedIndex / DVRHttpCmder.QUAD_NUM, false);
			// When page 0 is already current, setCurrentItem reports no page change, so the stream
			// for page 0 is switched here directly.
			if (selectedIndex == 0)
			{
				liveActivity.switchChannelStream(0, singleView);
			}
			// Grid mode shows the playback toolbar, while layoutSingleChannel shows the live
			// toolbar.
			liveActivity.applyPlaybackToolbar();
		}
	}
	
	/**
	 * Returns the field itself, so callers see and share the live list.
	 */
	public ArrayList getStreamViews()
	{
		return streamViews;
	}
	
	public void setFitWidth(boolean fitWidth)
	{
		this.fitWidth = fitWidth;
	}
	
	/**
	 * Resource label followed by the selected stream's decoded size, for example "...640x480".
	 */
	public String getResolutionText()
	{
		ChannelView stream = (ChannelView)streamViews.get(selectedIndex);
		return new StringBuffer(liveActivity.getResources().getString(R.string.Text_Resolution)).append(stream.getDecodedWidth()).append("x").append(stream.getDecodedHeight()).toString();
	}
	
	//初始化影像頻道
	public void initChannelViews()
	{
		// One page layout, one stream and one channel view are built per channel, whatever the
		// current mode.
		channelCount = dvrLogin.getChannelNum();
		LayoutInflater inflator = liveActivity.getLayoutInflater();
		//每個頻道產生一個頁面
		for (int i = 0; i < channelCount; i++)
		{
			//產生影像頻道的layout清單
			RelativeLayout singleLayout = (RelativeLayout)inflator.inflate(R.layout.viewpage_content, null); //創建視圖資源來建立組件(檢視)
			pageLayouts.add(singleLayout);
			
			//產生影像頻道的數據清單
			ChannelView streamView = new ChannelView(liveActivity);
			streamView.setFPSListener(this);
			// The index is assigned before init is called.
			streamView.index = i;
			streamView.init(null);
			streamView.setTimeTextVisibility(Color.YELLOW);
			streamViews.add(streamView);
			
			//產生影像頻道
			DVRChannelView channelView = new DVRChannelView(liveActivity);
			// Channel titles are looked up by 1-based channel number.
			channelView.setTitleText(dvrLogin.getChannelTitle(i + 1));
			channelView.setChannelView(streamView);
			channelView.setOnScaleListener(this);
			channelView.setOnClickListener(channelClickListener);
			// Consumes long presses so that they do nothing.
			channelView.setOnLongClickListener(new View.OnLongClickListener()
			{
				@Override
				public boolean onLongClick(View view)
				{
					return true;
				}
			});
			channelViews.add(channelView);
		}
		// The page listener is attached only here, so swipes update selectedIndex only after
		// initialisation.
		viewPager.setOnPageChangeListener(pageChangeListener);

		//清單大小
		DebugMessage.getInstance().debug("page count is " + pageLayouts.size(), DebugMessage.DEBUG_NORMAL);
	}
	
	//停止目前頻道的攝影機轉動
	public void stopDomeMove(DomeActionEnum action)
	{
		// The device numbers channels from 1, hence selectedIndex + 1.
		httpCmder.sendDomeStop(selectedIndex + 1);
	}
	
	// 全螢幕時回傳頻道索引(from 0), 多螢幕時回傳目前頁面
	public final int getCurrentChannelIndex()
	{
		// In grid mode this returns the page number, not a channel; for example, channel 5 with
		// four per page gives page 1.
		return ((singleView)? selectedIndex: viewPager.getCurrentItem());
	}
	
	//尺寸變更後，讓viewPager自動適應新尺寸
	@Override
	public void sizeChanged(int w, int h)
	{
		// Size changes are ignored until setCommander has supplied the login info.
		if (dvrLogin == null)
		{
			return;
		}
		DebugMessage.getInstance().debug("OnPagerSizeChanged", DebugMessage.DEBUG_NORMAL);
		Message msg = new Message();
		// The activity's handler receives message 5 only for the first size change and message 6
		// for later ones.
		if (!sizeInitialized)
		{
			msg.what = 5;
			liveActivity.getHandler().sendMessage(msg);
			sizeInitialized = true;
		}
		else
		{
			msg.what = 6;
			liveActivity.getHandler().sendMessage(msg);
		}
	}
	
	//點擊切換 (多頻道<->全螢幕)
	private View.OnClickListener channelClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			// indexOf locates the clicked channel view. Each click flips the mode, so a grid cell
			// opens that channel full screen and a full-screen channel returns to the grid page
			// that holds it.
			selectedIndex = channelViews.indexOf(view); //取出點擊到了哪個頻道的Index
			DebugMessage.getInstance().debug("selectedViewIndex " + selectedIndex, DebugMessage.DEBUG_NORMAL);
			singleView = !singleView; //切換多螢幕<->全螢幕的布林
			applyLayout(false);
		}
	};
	
	//改變多頻道或是全螢幕的ViewPager
	private ViewPager.SimpleOnPageChangeListener pageChangeListener = new ViewPager.SimpleOnPageChangeListener()
	{
		@Override
		public void onPageScrollStateChanged(int state)
		{
			super.onPageScrollStateChanged(state);
		}
		
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
		{
			super.onPageScrolled(position, positionOffset, positionOffsetPixels);
		}
		
		//頁面切換時，更新選取的頻道
		@Override
		public void onPageSelected(int position)
		{
			super.onPageSelected(position);
			// In grid mode the page number becomes the page's first channel; for example, page 2
			// with four per page gives 8. In single view the newly shown stream is reset.
			selectedIndex = position;
			if (!singleView)
			{
				selectedIndex = position * DVRHttpCmder.QUAD_NUM;
			}
			else
			{
				((ChannelView)streamViews.get(selectedIndex)).reset();
			}
			DebugMessage.getInstance().debug("onPageSelected is "+selectedIndex, DebugMessage.DEBUG_NORMAL);
			DebugMessage.getInstance().debug("Position "+position, DebugMessage.DEBUG_NORMAL);
			
			// The page position is passed, not selectedIndex, together with the current mode.
			liveActivity.switchChannelStream(position, singleView); //切換影像數據的方式
		}
	};
	
	/**
	 * Takes a 1-based channel number and ignores values outside 1..channelCount. It also flips the
	 * mode, so calling it in single view returns to the grid.
	 */
	public void selectChannel(int no)
	{
		if (no >= 1 && no <= channelCount)
		{
			selectedIndex = no - 1;
			singleView = !singleView; //切換多螢幕<->全螢幕
			applyLayout(false);
		}
	}
	
	public boolean hasDomeControl()
	{
		// IP-camera channels count as controllable; other channels need a nonzero dome protocol.
		if (dvrLogin.isIPCamChannel(selectedIndex + 1))
		{
			return true;
		}
		return (dvrLogin.getChannelDomeProtocol(selectedIndex + 1) != 0);
	}
	
	public void setAudio(boolean audioOn)
	{
		((ChannelView)streamViews.get(selectedIndex)).setAudioStatus(audioOn);
	}
	
	public void setRecording(boolean recording)
	{
		((ChannelView)streamViews.get(selectedIndex)).setRecord(recording);
	}
	
	/**
	 * Must run before initChannelViews, the layout methods or any dome and bandwidth call, because
	 * they use both fields.
	 */
	public void setCommander(DVRHttpCmder httpCmder)
	{
		this.httpCmder = httpCmder;
		this.dvrLogin = httpCmder.getLoginInfo();
	}
	
	public void saveSnapshot()
	{
		// Snapshots are taken only in single view.
		if (!singleView)
		{
			return;
		}
		ChannelView stream = (ChannelView)streamViews.get(selectedIndex);
		// Uses the 0-based index and a millisecond timestamp; for example, index 2 gives
		// "dvr-ch2-<millis>.jpg".
		String filename = "dvr" + "-ch" + selectedIndex + "-" + System.currentTimeMillis() + ".jpg";
		DebugMessage.getInstance().debug(filename, DebugMessage.DEBUG_IO);
		stream.saveSnapShot(filename);
	}
	
	public void setAllPaused(boolean pause)
	{
		// Applies to every stream, including streams not currently on screen.
		Iterator iterator = streamViews.iterator();
		while (iterator.hasNext())
		{
			ChannelView stream = (ChannelView)iterator.next();
			stream.setPause(pause);
		}
	}
	
	public void startDomeMove(DomeActionEnum action)
	{
		// The 1-based channel is passed with the fixed value 50 and the requested action.
		httpCmder.sendDomeStart(selectedIndex + 1, 50, action);
	}
	
	public void goToPreset(int preset)
	{
		// Argument order is preset first, then the 1-based channel.
		httpCmder.sendGoPreset(preset, selectedIndex + 1);
	}

	//事件發生時切換到事件的頻道
	public void showEventChannel(EventInfo eventInfo)
	{
		// Paging stays locked until enablePaging is called.
		viewPager.setAllowPaging(false);

		// Event channels are 1-based; this becomes the 0-based list index.
		int targetIndex = eventInfo.getCH()-1;

		DVRChannelView view = (DVRChannelView)channelViews.get(targetIndex);
		ChannelView stream = (ChannelView)streamViews.get(targetIndex);
		stream.releasePixel();
		
		view.setClickable(false);
		
		httpCmder.setInPBWhenEvent();
		// performClick runs the shared click listener even though the view was just made
		// non-clickable. That sets selectedIndex to the event channel and flips the mode.
		view.performClick();
	}
	
	//全螢幕模式下ViewPager影像頻道的排版
	private void layoutSingleChannel(boolean animate)
	{
		// Single-view layout: each channel view fills its own page.
		if (!animate)
		{
			clearPageViews();
		}
		int imgWidth = viewPager.getWidth(); //影像頻道的寬度
		// Example: a width of 800 gives 800/4*3 = 600; a width of 1000 gives 250*3 = 750.
		int imgHeight = (viewPager.getWidth() / 4) * 3; //影像頻道的高度 (4:3的圖面尺寸)
		if (!fitWidth)
		{
			imgHeight = viewPager.getHeight(); //影像頻道的高度
		}
		DebugMessage.getInstance().debug("imgWidth " + imgWidth + " imgHeight " + imgHeight, DebugMessage.DEBUG_VIEW_RECT);
		//將每一個需要顯示的影像頻道進行排版
		for (int i = 0; i < channelViews.size(); i++)
		{
			RelativeLayout page = (RelativeLayout)pageLayouts.get(i); //需要的影像頻道所屬layout (i:影像頻道編號)
			DVRChannelView channelView = (DVRChannelView)channelViews.get(i); //需要顯示的影像頻道
			ChannelView streamView = (ChannelView)streamViews.get(i);
			streamView.setAutoSetScaleListener(true);
			channelView.hideTime(false);
			RelativeLayout.LayoutParams pageParams = new RelativeLayout.LayoutParams(imgWidth, imgHeight); //影像頻道設定
			//一般顯示影像頻道
			if (!animate)
			{
				page.addView(channelView, pageParams);
			}
			else
			{
				//切換顯示影像頻道 (異動)
				channelView.setLayoutParams(pageParams);
			}
		}
		if (!animate)
		{
			DebugMessage.getInstance().debug("(set)selectedViewIndex " + selectedIndex, DebugMessage.DEBUG_NORMAL);
			viewPager.getAdapter().notifyDataSetChanged();
			// In single view the page number equals the channel index.
			viewPager.setCurrentItem(selectedIndex, false);
			if (selectedIndex == 0)
			{
				liveActivity.switchChannelStream(0, singleView); //切換影像數據
			}
			liveActivity.applyLiveToolbar();
		}
	}
	
	public void setRecordFile(String filePath)
	{
		((ChannelView)streamViews.get(selectedIndex)).setRecordFileName(filePath);
	}
	
	public void startRecording(ISDFullCallback isdFullCallback)
	{
		((ChannelView)streamViews.get(selectedIndex)).recordStart(isdFullCallback);
	}
	
	/**
	 * Builds "FPS label, frame rate, format label, codec name". An unrecognised codec type leaves
	 * the format label with no name after it.
	 */
	public String getStatusText()
	{
		ChannelView streamView = (ChannelView)streamViews.get(selectedIndex);
		StringBuffer statusText = new StringBuffer(liveActivity.getResources().getString(R.string.Text_FPS));
		statusText.append(streamView.getDrawFramesPerSec());
		statusText.append("    " + liveActivity.getResources().getString(R.string.Text_Format));
		switch (streamView.getCodecType())
		{
			case ChannelView.CODEC_MJPEG:
				statusText.append("MJPEG");
				break;
				
			case ChannelView.CODEC_MPEG4:
				statusText.append("MPEG4");
				break;
				
			case ChannelView.CODEC_H264:
				statusText.append("H264");
				break;
				
			case ChannelView.CODEC_HEVC:
				statusText.append("H265");
				break;
				
			default:
				break;
		}
		return statusText.toString();
	}
}
