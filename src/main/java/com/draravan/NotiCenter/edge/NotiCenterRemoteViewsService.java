/*
 * Hands the list_view host a new NotiCenterRemoteViewsFactory, bound to the application context,
 * on each factory request.
 */
package com.draravan.NotiCenter.edge;

import android.content.Intent;
import android.widget.RemoteViewsService;

import com.draravan.NotiCenter.utils.Log;

public class NotiCenterRemoteViewsService extends RemoteViewsService {

	@Override
	public RemoteViewsFactory onGetViewFactory(Intent intent) {
		Log.d("NotiCenterRemoteViewsService","onGetViewFactory()");
		return new NotiCenterRemoteViewsFactory(getApplicationContext(),intent);
	}
}
