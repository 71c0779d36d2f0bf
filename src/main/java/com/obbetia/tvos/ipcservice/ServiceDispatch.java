/*
 * Builds and runs the boot queue of services to start. parseBootQueue fills the queue from a
 * static table and from bootQueue.xml in the read-only config directory, keeping only installed
 * XML packages. startServices then walks the queue on a background thread, starting each service
 * and sleeping its delay. It finally hands the same queue to a SkyServiceMoniter. parseBootQueue
 * must finish before startServices, which SkyIPCService arranges.
 */
package com.obbetia.tvos.ipcservice;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.obbetia.framework.skysdk.ipc.SkyContext;
import com.obbetia.framework.skysdk.properties.SkyGeneralProperties;
import com.obbetia.tvos.checker.CheckerManager;
import com.obbetia.tvos.checker.SkyServiceMoniter;
import com.obbetia.tvos.skydom.SkyServiceDocument;
import com.obbetia.tvos.utils.IPCConst;
import com.obbetia.tvos.utils.SkyAppService;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ServiceDispatch 
{

	/**
	 * fixed entries always start; possible entries start only when their app exists on the device.
	 */
	public static enum FixType {fixed, possible}
	
	public static class SkyPackage
	{
		public String serviceName = "";
		public String packageName = "";
		/**
		 * Seconds to wait after starting this entry before the next one; 1.0 means 1000 ms.
		 */
		public float delay = 1.0f;
		public FixType fixType = FixType.fixed;
		/* 最多可以检测的次数，检测不超过将再次重启服务 */
		public int maxCheckTimes = Integer.MAX_VALUE;
		/* 已经重启过检测服务的次数 */
		public int hasStartedTimes = 0;
		public SkyPackage(){
			
		}
		
		public SkyPackage(String sName, String pName, float delay,String type)
		{
			this.serviceName = sName;
			this.packageName = pName;
			this.delay = delay;
			try
			{
				// An unknown or null type name leaves fixType at fixed, since the exception is
				// swallowed.
				this.fixType = FixType.valueOf(type);
			} catch (Exception e)
			{
			}
		}
		
		public SkyPackage(String sName, String pName, float delay,String type,int checktimes)
		{	
			this(sName,pName,delay,type);
			this.maxCheckTimes = checktimes;
		}
		
	}

	public static ServiceDispatch instance = null;
	
	public static ServiceDispatch getInstance()
	{
		if (instance == null)
		{
			instance = new ServiceDispatch();
		}
		return instance;
	}
	

	/**
	 * Holds the service most recently passed to startService; written from worker threads.
	 */
	public static String currentBootService = "";
	private ArrayList<SkyPackage> bootQueue = new ArrayList<SkyPackage>();
	
		
	public void parseBootQueue()
	{
		// Each row of the static table is service name, package name, delay in seconds and fix
		// type; these rows skip the installed check.
		for(int i =0;i < packages.length;i++)
			{
			SkyPackage spkg = new SkyPackage(packages[i][0], packages[i][1], Float.valueOf(packages[i][2]), packages[i][3]);
			bootQueue.add(spkg);
			}
		
		//read from xml
		try
		{
			SkyServiceDocument doc = new SkyServiceDocument(getBootQueueXmlPath());
			// Items are cast straight to SkyPackage; any failure while reading stops the XML part,
			// but entries already added stay in the queue.
			ArrayList<Object> objs = doc.getItemsByName("package");
			for (Object obj: objs)
			{
				SkyPackage spkg = (SkyPackage) obj;
				if (isPkgInstalled(spkg.packageName))
				{
					bootQueue.add(spkg);
				}
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		
	}
	
	private boolean isPkgInstalled(String packageName)
	{
		if (packageName == null || "".equals(packageName))
			return false;
		ApplicationInfo info = null;
		try
		{
			// Without a context, info stays null and the package counts as not installed.
			if (SkyContext.context != null)
			{
				PackageManager pm = SkyContext.context.getPackageManager();
				// GET_UNINSTALLED_PACKAGES also finds packages removed with their data kept, so
				// those count as installed.
				info = pm.getApplicationInfo(packageName,
						PackageManager.GET_UNINSTALLED_PACKAGES);
			}

			if (info == null)
				return false;
			else
				return true;
		} catch (PackageManager.NameNotFoundException e)
		{

			return false;
		}
	}

	private String getBootQueueXmlPath()
	{
		return SkyGeneralProperties.getProperty(SkyGeneralProperties.GeneralPropKey.ROCONFIGDIR)
				 + File.separator + "bootQueue.xml";
	}

	
	public void startService(final String service, final String packageName)
	{
		
		// Each start runs on its own short thread, so callers never wait; the intent uses the
		// service name as action, limited to the package.
		Thread th = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				ServiceDispatch.currentBootService = service;
				Log.i(IPCConst.TAG, "start next service=" + service);
				SkyContext.context.startService(new Intent(service).setPackage(packageName));
			}
		});
		th.start();

	}

	
	public void startServices()
	{
		Thread th = new Thread(new Runnable(){

			@Override
			public void run()
			{						
				SkyAppService appService = SkyAppService.getInstance(SkyContext.context);
				for(int i =0; i < bootQueue.size(); i++)
				{
					try
					{
						// Entries that fail this test are skipped without any delay.
						if (bootQueue.get(i).fixType.equals(FixType.fixed)
								|| appService.getAppExist(bootQueue.get(i).packageName))
						{
							// An entry with an empty name still costs its delay, keeping the
							// spacing of later starts.
							if (bootQueue.get(i).packageName != null
									&& !bootQueue.get(i).packageName.equals("")
									&& bootQueue.get(i).serviceName != null
									&& !bootQueue.get(i).serviceName.equals(""))
							{
								startService(bootQueue.get(i).serviceName, bootQueue.get(i).packageName);
							} 
							
							// Example: delay 2.5 gives 2500 ms; fractions of a millisecond are cut
							// off by the cast.
							long delay = (long) (bootQueue.get(i).delay * 1000);
							Log.i(IPCConst.TAG, "***bootQueue.get(i) delay="
									+ delay);
							Thread.sleep(delay);
						}
						
					} catch (InterruptedException e)
					{
						e.printStackTrace();
					}
					
				}
				
				//创建并开始服务检测器，检测失败后会重启服务
				CheckerManager.getChecker().addTask(new SkyServiceMoniter(5,"Service moniter",bootQueue));
			}});
		th.start();
	}
	
	
	private static String[][] packages = new String[][] { 
		};

	private static void startControlReceiverTimer ()
	{ 
		// Fires every 240 ms, with the first run also after 240 ms.
		int dealDelay = 240;
		receivePushCmdTimer = new ScheduledThreadPoolExecutor(1);
		receivePushCmdTimer.scheduleAtFixedRate(scheduleRunable, dealDelay, dealDelay, TimeUnit.MILLISECONDS);
	}
	
	static ScheduledThreadPoolExecutor receivePushCmdTimer = null;
	
	static Runnable scheduleRunable = new Runnable() {
		public void run() {
			// Each tick broadcasts the hot-key action with the specialKey extra through
			// SkyContext.context, which must be set before the timer starts.
			Intent intent = new Intent();
			intent.setAction("com.android.sky.SendHotKey");
			int SKY_BROADCAST_KEY_VOLUME_ADD = 24;
			intent.putExtra("specialKey", SKY_BROADCAST_KEY_VOLUME_ADD);
			
			Log.d("eventhandler", "ipc send broadcast." + "time=" + System.currentTimeMillis());
			SkyContext.context.sendBroadcast(intent);
		}
	};
}
