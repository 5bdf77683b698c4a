/*
 * Maps each error to a message id, which is resolved through Messages with the id itself as the
 * fallback text. It then builds a CloudManagerFault from the formatted text, using the constant's
 * name as the code.
 */
package com.albelor.cloud.cloudn;

import com.albelor.cloud.CloudManagerFault;

import java.text.MessageFormat;
import java.util.MissingResourceException;

public enum ErrorCode {
	/**
	 * 予期せぬエラー
	 */
	UNEXPECTED("unexpected"),
	/**
	 * サービスプランの指定が不正
	 */
	SERVICE_OFFERING_NOT_FONUD(
			"message.validation.cloudn.service_offering.not_found"),
	/**
	 * 仮想マシンの指定が不正
	 */
	VM_NOT_FONUD("message.validation.cloudn.vm.not_found"),
	/**
	 * ディスクプランの指定が不正
	 */
	DISK_OFFERING_NOT_FONUD(
			"message.validation.cloudn.disk_offering.not_found"),
	/**
	 * ゾーンの指定が不正
	 */
	ZONE_NOT_FONUD("message.validation.cloudn.zone.not_found"),
	/**
	 * 起動中のインスタンスは削除不可
	 */
	INSTANCE_CANNOT_DELETE_WHILE_LAUNCHING(
			"message.validation.cloudn.instance.cannot_delete_while_launching"),
	/**
	 * ストレージの指定が不正
	 */
	STORAGE_NOT_FONUD("message.validation.cloudn.storage.not_found"),
	/**
	 * ルートディスクはバックアップ不可
	 */
	STORAGE_CANNOT_BACKUP_ROOT_VOLUME(
			"message.validation.cloudn.storage.cannot_backup_root_volume"),
	/**
	 * ルートディスクのスナップショットからストレージ作成不可
	*/
	STORAGE_CANNOT_CREATE_FROM_SNAPSHOT_OF_ROOT_VOLUME(
			"message.validation.cloudn.storage.cannot_create_from_snapshot_of_root_volume"),
	/**
	 * イメージの指定が不正
	 */
	IMAGE_INVALID_ID("message.validation.cloudn.image.invalid_id"),
	/**
	 * フィルターが不正
	 */
	FILTER_INVALID("message.validation.cloudn.filter.invalid"),
	/**
	 * インスタンスバックアップ取得対象のVMは停止必要
	 */
	INSTANCE_BACKUP_NEED_VM_TO_BE_STOPPED("message.validation.cloudn.instance_backup.need_vm_to_stopped"),
	/**
	 * 設定アカウントと同じPasswordを入力する必要あり
	 */
	CLOUDUSER_MUST_USE_SAME_PASSWORD_OF_ACCOUNT("message.validation.cloudn.clouduser.must_use_same_password_of_account"),
	/**
	 * 指定されたジョブIDは未登録
	 */
	JOB_ID_UNREGISTERED("message.validation.cloudn.job_id_unregistered");

	/**
	 * Holds the resource key that is looked up on every call, since the resolved text is not
	 * cached.
	 */
	private String messageId;

	ErrorCode(String messageId) {
		this.messageId = messageId;
	}

	/**
	 * The resolved text is used as a MessageFormat pattern, e.g. "{0} invalid" with ("u1") gives
	 * "u1 invalid"; when the fallback id is returned, the arguments have nowhere to go.
	 */
	public String getMessage(Object... args) {
		MessageFormat messageFormat = new MessageFormat(getMessage());
		return messageFormat.format(args);
	}

	/**
	 * Only MissingResourceException is caught, so a missing key yields the raw message id.
	 */
	public String getMessage() {
		try {
			return Messages.getString(messageId);
		} catch (MissingResourceException e) {
			return messageId;
		}
	}

	/**
	 * The second argument is the enum constant name, e.g. "VM_NOT_FONUD" as spelled.
	 */
	public CloudManagerFault cloudManagerFault(Object... args) {
		return new CloudManagerFault(getMessage(args), this.name());
	}
}
