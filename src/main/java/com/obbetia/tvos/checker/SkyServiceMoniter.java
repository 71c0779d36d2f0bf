/*
 * Periodic checker task that restarts monitored services whose packages are not running. Each run
 * asks SkyAppService whether each package is running. For a stopped one it asks ServiceDispatch to
 * start its service. It counts attempts on the shared SkyPackage objects, so each entry is retried
 * at most maxCheckTimes times.
 */
package com.obbetia.tvos.checker;

import android.util.Log;

import com.obbetia.framework.skysdk.ipc.SkyContext;
import com.obbetia.tvos.checker.CheckerManager.CheckerTask;
import com.obbetia.tvos.ipcservice.ServiceDispatch;
import com.obbetia.tvos.ipcservice.ServiceDispatch.SkyPackage;
import com.obbetia.tvos.utils.IPCConst;
import com.obbetia.tvos.utils.SkyAppService;

import java.util.ArrayList;
import java.util.List;

/**
 * 服务状态监控器
 */
public class SkyServiceMoniter extends CheckerTask
{
	/**
	 * Defaults to an empty list, so taskRun does nothing when the constructor is given null.
	 */
	List<SkyPackage> packages = new ArrayList<SkyPackage>();
	
	public SkyServiceMoniter(int checkInterval, String name,List<SkyPackage> moniterpackages)
	{
		super(checkInterval, name);
		if(moniterpackages != null){
			// Keeps the caller's list itself, so the hasStartedTimes counts written here land on
			// the same SkyPackage objects the caller holds.
			packages = moniterpackages;
		}
	}
	
	
	@Override
	public void taskRun()
	{
		SkyAppService appService = SkyAppService.getInstance(SkyContext.context);
		 if (appService == null) {
			 Log.i(IPCConst.TAG,"appService=null");
		 } else {
			 for(int i =0;i <packages.size();i++ ){
				 if(!appService.isAppRunning(packages.get(i).packageName)  ){
					 Log.d(IPCConst.TAG, packages.get(i).packageName  +" is no running and " +  packages.get(i).serviceName 
							 + " will be start.." + packages.get(i).hasStartedTimes +" max=" + packages.get(i).maxCheckTimes);
					 // Example: with maxCheckTimes 3, starts happen on the first three runs that
					 // find the package down, and later runs only log. The counter is never reset.
					 if(packages.get(i).hasStartedTimes < packages.get(i).maxCheckTimes ){
						 ServiceDispatch.getInstance().startService(packages.get(i).serviceName, packages.get(i).packageName);
						 packages.get(i).hasStartedTimes++;
					 }else{
						 Log.d(IPCConst.TAG, packages.get(i).packageName +" times is enough.");
					 }
				 }
			 }
		 }
	}

}
