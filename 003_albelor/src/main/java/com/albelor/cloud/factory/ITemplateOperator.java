package com.albelor.cloud.factory;

import com.albelor.cloud.CloudManagerFault;
import com.albelor.cloud.bean.CloudTemplate;
import com.albelor.cloud.bean.CreateTemplateRequest;
import com.albelor.cloud.bean.ModifyTemplateRequest;

import java.util.List;

/**
 * クラウドテンプレートを操作するためのメソッドを定義します。
 *
 */
public interface ITemplateOperator extends IResourceOperatorBase {
	/** テンプレートを作成します */
	CloudTemplate createTemplate(CreateTemplateRequest request) throws CloudManagerFault;
	/** テンプレートを修正します */
	CloudTemplate modifyTemplate(ModifyTemplateRequest request) throws CloudManagerFault;
	/** テンプレートを削除します */
	void removeTemplate(String templateId) throws CloudManagerFault;
	/** テンプレートを検索します */
	CloudTemplate findTemplate(String templateId) throws CloudManagerFault;
	/** テンプレートをすべて取得します */
	List<CloudTemplate> findAllTemplates() throws CloudManagerFault;
	/** テンプレートで設定可能なスクリプト一覧を取得します */
	List<String> findTemplateScripts() throws CloudManagerFault;
}
