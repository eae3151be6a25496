/*
 * Base fragment whose instance is kept across activity recreation and which runs two subclass
 * hooks, initViews and then initData, once the host activity exists. It adds toast helpers that do
 * nothing while detached, and starts activities from a class name string after logging the name as
 * a statistics event. It also shows a permission rationale dialog that resolves a
 * PermissionRequest through one of its two buttons.
 */
package com.renlalio.cloudlibrary.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.baidu.mobstat.StatService;
import com.renlalio.cloudlibrary.R;

import permissions.dispatcher.PermissionRequest;

public class BaseFragment extends Fragment {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Because the instance is retained, onCreate is skipped when the activity is recreated, for
    // example on rotation, but onCreateView and onActivityCreated run again, so subclass fields
    // keep their values and both hooks re-run against the new views.
    setRetainInstance(true);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // Views are wired before data is loaded, so listeners already exist when initData first fills
    // or selects anything.
    initViews();
    initData();
  }

  protected void initViews() {
  }

  protected void initData() {
  }

  protected void showToast(String msg) {
    showToastWithDuration(msg, Toast.LENGTH_SHORT);
  }

  protected void showToastResId(int resId) {
    showToastResWithDuration(resId, Toast.LENGTH_SHORT);
  }

  protected void showToastWithDuration(String msg, int duration) {
    // Without an attached activity there is no context for the toast, so the message is dropped
    // rather than failing.
    if (getActivity() != null) {
      Toast.makeText(getActivity(), msg, duration).show();
    }
  }

  protected void showToastResWithDuration(int resId, int duration) {
    // getString needs an attached fragment: detached, the toast is dropped like the one above.
    if (getActivity() != null) {
      showToastWithDuration(getString(resId), duration);
    }
  }

  /**
   * 统计点击事件，且打开相应activity
   * @param targetActyClassName 目标Activity的类名
   * @param intent 目标Activity的启动意图
   */
  public void startActivityByClassName(String targetActyClassName, Intent intent){
    // The event is recorded before the class lookup, so a name that cannot be resolved is still
    // counted even though nothing opens.
    StatService.onEvent(getActivity(), targetActyClassName, "");
    try {
      // The class is resolved by reflection; an unknown name ends in the caught
      // ClassNotFoundException and the call just returns.
      Class targetActyCls = Class.forName(targetActyClassName);//  获得这个类的对象
      if (targetActyCls != null) {
        intent.setClass(getActivity(), targetActyCls);// 利用Intent来转向Activity
        startActivity(intent);
      }
    } catch (ClassNotFoundException e) {
      // 找不到类时不跳转
    }
  }

  public void startActivityByClassName(String targetActyClassName){
    // A blank Intent is used, so the target activity starts with no extras.
    startActivityByClassName(targetActyClassName, new Intent());
  }

  public void startActivityForResultByClassName(String targetActyClassName, Intent intent, int requestCode) {
    StatService.onEvent(getActivity(), targetActyClassName, "");
    try {
      Class targetActyCls = Class.forName(targetActyClassName);//  获得这个类的对象
      if (targetActyCls != null) {
        intent.setClass(getActivity(), targetActyCls);// 利用Intent来转向Activity
        startActivityForResult(intent, requestCode);
      }
    } catch (ClassNotFoundException e) {
      // 找不到类时不跳转
    }
  }

  public void startActivityForResultByClassName(String targetActyClassName, int requestCode) {
    // A blank Intent is used; the result comes back to this fragment under requestCode.
    startActivityForResultByClassName(targetActyClassName, new Intent(), requestCode);
  }

  protected void showPermissionRationale(@StringRes int message, final PermissionRequest request) {
    // The builder takes getActivity() as its context, so this must only be called while the
    // fragment is attached.
    new AlertDialog.Builder(getActivity())
        .setPositiveButton(R.string.common_allow, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(@NonNull DialogInterface dialog, int which) {
            request.proceed();
          }
        })
        .setNegativeButton(R.string.common_refuse, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(@NonNull DialogInterface dialog, int which) {
            request.cancel();
          }
        })
        .setCancelable(false)
        .setMessage(message)
        .show();
  }
}
