/*
 * Holds one cloud user as a bean over a CloudUserData row, with validation marks on its getters
 * and a nested validator that checks the entity's access and secret keys against AWS IAM. For
 * group "creation" the validator asks IAM whose keys these are. A parent's ARN must then pass
 * AMIArn.isRoot and have no parent id, and a child must be non-root and name an existing top-level
 * parent in the same account. For "modification" it reloads the stored row by cloudUserId and
 * checks the keys against that stored state, not the submitted parent or type.
 */
package com.albelor.cloud.bean;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.identitymanagement.AmazonIdentityManagement;
import com.amazonaws.services.identitymanagement.AmazonIdentityManagementClient;
import com.amazonaws.services.identitymanagement.model.GetUserResult;
import com.amazonaws.services.identitymanagement.model.User;
import com.albelor.cloud.common.util.CloudPropertyConstants;
import com.albelor.cloud.ejb.entity.CloudUserData;
import com.albelor.cloud.ejb.entity.CloudUserLocal;
import com.albelor.cloud.ejb.entity.CloudUserLocalHome;
import com.albelor.cloud.ejb.entity.CloudUserPK;
import com.albelor.cloud.ejb.entity.CloudUserUtil;
import com.albelor.cloud.util.aws.AWSUtil;
import com.albelor.cloud.validation.CustomEntityValidator;
import com.albelor.cloud.validation.EntityValidator;
import com.albelor.cloud.validation.ValidationFault;
import com.albelor.cloud.validation.ValidationMessages;
import com.albelor.cloud.validation.annotation.CustomEntityValidation;
import com.albelor.cloud.validation.annotation.Identity;
import com.albelor.cloud.validation.annotation.IdentityNullAllow;
import com.albelor.cloud.validation.annotation.NotNull;
import com.albelor.cloud.validation.annotation.ReadOnly;
import com.albelor.cloud.validation.annotation.Size;

import java.io.Serializable;
import java.util.Date;

import javax.xml.bind.annotation.XmlTransient;

/**
 * The nested validator acts only on groups "creation" and "modification"; any other group name
 * returns without a check.
 */
@CustomEntityValidation(CloudUser.CloudUserValidator.class)
public class CloudUser implements Serializable {

	private static final long serialVersionUID = -9161813048730684001L;

	/**
	 * Keeps no state between calls; each check builds its own IAM client from the entity's keys,
	 * so every creation or modification check makes a call to IAM.
	 */
	public static class CloudUserValidator implements CustomEntityValidator<CloudUser> {
	
		/**
		 * Keys that IAM refuses are reported against accessKey.
		 */
		private GetUserResult getUser(AmazonIdentityManagement aim, EntityValidator.EntityContext context) throws ValidationFault {
			// Only AmazonServiceException, the error IAM sends back, is turned into a fault,
			// keeping IAM's message and the exception as cause; other runtime errors from the
			// client pass through unchanged.
			try {
				return aim.getUser();
			} catch (AmazonServiceException e) {
				ValidationFault v = new ValidationFault(e.getMessage(), e);
				v.setElementId(context.getPropValidator("accessKey").elementId());
				v.setValidationId(this.getClass().getName());
				throw v;
			}
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void validate(CloudUser entity, String group, EntityValidator.EntityContext context) throws ValidationFault {
			if ("creation".equals(group)) {
				// Every creation fault raised here, including the ARN checks, is pinned to the
				// parentCloudUserId element; only key rejections inside getUser point at
				// accessKey.
				EntityValidator.PropValidatorInfo prop = context.getPropValidator("parentCloudUserId");

				// Access and secret key are @NotNull in this group, so the client is built from
				// the pair the caller submitted; the endpoint comes from the aws_iam_endpoint
				// property.
				AWSCredentials credentials = new BasicAWSCredentials(entity.getAccessKey(), entity.getSecretKey());
				AmazonIdentityManagement aim = new AmazonIdentityManagementClient(credentials);
				aim.setEndpoint(CloudPropertyConstants.aws_iam_endpoint.value());
				// IAM GetUser with no user name returns the user that owns the calling keys, so
				// the ARN parsed below is the identity of the submitted keys.
				GetUserResult result = getUser(aim, context);
				User user = result.getUser();
				AWSUtil.AMIArn arn = new AWSUtil.AMIArn(user.getArn());
				
				CloudUserType userType = entity.getCloudUserType();
				switch (userType) {
				case parent:
					// A parent must be registered with root credentials; a non-root ARN gets
					// message5.
					if (!arn.isRoot()) {
						ValidationFault v = new ValidationFault(ValidationMessages.getString("validation.cloud_user.message5"));
						v.setElementId(prop.elementId());
						v.setValidationId(this.getClass().getName());
						throw v;
					}
					
					// A parent may not itself point at a parent; any non-null parent id gets
					// message1.
					if (entity.getParentCloudUserId() != null) {
						ValidationFault v = new ValidationFault(ValidationMessages.getString("validation.cloud_user.message1"));
						v.setElementId(prop.elementId());
						v.setValidationId(this.getClass().getName());
						throw v;
					}
					// OK
					break;
				case child:
					{
						CloudUserLocal parent = null;
						try {
							CloudUserLocalHome home = CloudUserUtil.getLocalHome();
							// The parent row is read through the EJB local home, keyed by the
							// submitted parent id.
							parent = home.findByPrimaryKey(new CloudUserPK(entity.getParentCloudUserId()));
							// Nesting stops at two levels: if the referenced parent is itself a
							// child, message2 names both this id and the parent id.
							if (parent.getParentCloudUserId() != null) {
								ValidationFault v = new ValidationFault(ValidationMessages.getString("validation.cloud_user.message2", entity.getCloudUserId(), entity.getParentCloudUserId()));
								v.setElementId(prop.elementId());
								v.setValidationId(this.getClass().getName());
								throw v;
							}
						} catch (ValidationFault e) {
							throw e;
						} catch (Exception e) {
							ValidationFault v = new ValidationFault(ValidationMessages.getString("validation.cloud_user.message3", entity.getCloudUserId(), entity.getParentCloudUserId()), e);
							v.setElementId(prop.elementId());
							v.setValidationId(this.getClass().getName());
							throw v;
						}
						// The parent's cloudResourceId holds its ARN (modification compares it to
						// the IAM ARN directly), so it is parsed the same way as the caller's.
						AWSUtil.AMIArn parentArn = new AWSUtil.AMIArn(parent.getCloudResourceId());
						// A child must use non-root keys from the parent's account. For example,
						// parsed accountId 111122223333 on both sides passes, while 111122223333
						// against 444455556666, or any root ARN, gets message6.
						if (arn.isRoot() || !parentArn.accountId.equals(arn.accountId)) {
							ValidationFault v = new ValidationFault(ValidationMessages.getString("validation.cloud_user.message6"));
							v.setElementId(prop.elementId());
							v.setValidationId(this.getClass().getName());
							throw v;
						}
						// OK
						break;
					}
				default:
					break;
				}
			}
			
			else if ("modification".equals(group)) {
				AWSCredentials credentials = new BasicAWSCredentials(entity.getAccessKey(), entity.getSecretKey());
				AmazonIdentityManagement aim = new AmazonIdentityManagementClient(credentials);
				aim.setEndpoint(CloudPropertyConstants.aws_iam_endpoint.value());
				GetUserResult result = getUser(aim, context);
				User user = result.getUser();
				
				CloudUserLocalHome home = null;
				CloudUserLocal self = null;
				try {
					home = CloudUserUtil.getLocalHome();
					// A failed lookup of this user's own row is reported against cloudUserId with
					// message3.
					self = home.findByPrimaryKey(new CloudUserPK(entity.getCloudUserId()));
				} catch (Exception e) {
					ValidationFault v = new ValidationFault(ValidationMessages.getString("validation.cloud_user.message3", new Object[] {entity.getCloudUserId()}), e);
					EntityValidator.PropValidatorInfo prop = context.getPropValidator("cloudUserId");
					v.setElementId(prop.elementId());
					v.setValidationId(this.getClass().getName());
					throw v;
				}
				// A stored top-level user must present keys whose IAM ARN equals its stored
				// cloudResourceId exactly, as a string; any other identity gets message7 on
				// accessKey.
				if (self.getParentCloudUserId() == null) {
					if (!self.getCloudResourceId().equals(user.getArn())) {
						EntityValidator.PropValidatorInfo prop = context.getPropValidator("accessKey");
						ValidationFault v = new ValidationFault(ValidationMessages.getString("validation.cloud_user.message7", entity.getCloudUserId(), entity.getParentCloudUserId()));
						v.setElementId(prop.elementId());
						v.setValidationId(this.getClass().getName());
						throw v;
					}
				} else {
					// A child is held to the creation rule again: non-root, same account as its
					// stored parent.
					AWSUtil.AMIArn arn = new AWSUtil.AMIArn(user.getArn());
					CloudUserLocal parent = null;
					try {
						// The parent is found by the stored parent id; lookup failures are
						// reported against parentCloudUserId.
						parent = home.findByPrimaryKey(new CloudUserPK(self.getParentCloudUserId()));
					} catch (Exception e) {
						ValidationFault v = new ValidationFault(ValidationMessages.getString("validation.cloud_user.message3", entity.getCloudUserId(), entity.getParentCloudUserId()), e);
						EntityValidator.PropValidatorInfo prop = context.getPropValidator("parentCloudUserId");
						v.setElementId(prop.elementId());
						v.setValidationId(this.getClass().getName());
						throw v;
					}
					AWSUtil.AMIArn parentArn = new AWSUtil.AMIArn(parent.getCloudResourceId());
					if (arn.isRoot() || !parentArn.accountId.equals(arn.accountId)) {
						ValidationFault v = new ValidationFault(ValidationMessages.getString("validation.cloud_user.message6"));
						EntityValidator.PropValidatorInfo prop = context.getPropValidator("parentCloudUserId");
						v.setElementId(prop.elementId());
						v.setValidationId(this.getClass().getName());
						throw v;
					}
					
				}
			}
		}
	}

	/**
	 * Single backing store: every property getter and setter reads or writes this row, and the
	 * bean keeps no other state.
	 */
	private CloudUserData tableData;
	
	/**
	 * -1 marks the type as unset; no CloudUserType constant has that number, so getCloudUserType
	 * returns null until a type is set.
	 */
	public CloudUser() {
		tableData = new CloudUserData();
		tableData.setCloudUserType((short)-1);
	}
	
	/**
	 * Builds its own CloudUserData from the given row through that class's constructor instead of
	 * holding the argument reference.
	 */
	public CloudUser(CloudUserData tableData) {
		this.tableData = new CloudUserData(tableData);
	}
	
	@Identity
	public String getCloudUserId() {
		return tableData.getCloudUserId();
	}

	public void setCloudUserId(String cloudUserId) {
		tableData.setCloudUserId(cloudUserId);
	}

	@Size(max=128)
	@NotNull(groups="creation")
	public String getCloudUserName() {
		return tableData.getCloudUserName();
	}

	public void setCloudUserName(String cloudUserName) {
		tableData.setCloudUserName(cloudUserName);
	}

	@NotNull(groups="creation")
	public String getSecretKey() {
		return tableData.getSecretKey();
	}

	public void setSecretKey(String secretKey) {
		tableData.setSecretKey(secretKey);
	}

	@NotNull(groups="creation")
	public String getAccessKey() {
		return tableData.getAccessKey();
	}

	public void setAccessKey(String accessKey) {
		tableData.setAccessKey(accessKey);
	}

	public String getCloudId() {
		return tableData.getCloudId();
	}

	public void setCloudId(String cloudId) {
		tableData.setCloudId(cloudId);
	}

	@Size(max=256)
	@NotNull
	public String getDescription() {
		return tableData.getDescription();
	}

	public void setDescription(String description) {
		tableData.setDescription(description);
	}

	@NotNull(groups="creation")
	public CloudUserType getCloudUserType() {
		// Any stored number without a constant, including the -1 of a fresh bean, comes back as
		// null.
		return CloudUserType.byNumber(tableData.getCloudUserType());
	}

	/**
	 * null is stored as -1 so it reads back as null through byNumber; for example, child stores 1
	 * and null stores -1.
	 */
	public void setCloudUserType(CloudUserType cloudUserType) {
		if (cloudUserType!= null) {
			tableData.setCloudUserType(cloudUserType.number());
		} else {
			tableData.setCloudUserType((short)-1);
		}
	}

	@IdentityNullAllow(groups="creation")
	public String getParentCloudUserId() {
		return tableData.getParentCloudUserId();
	}

	public void setParentCloudUserId(String parentCloudUserId) {
		tableData.setParentCloudUserId(parentCloudUserId);
	}
	
	@Identity(groups="creation")
	public String getUserId() {
		return tableData.getUserId();
	}

	public void setUserId(String userId) {
		tableData.setUserId(userId);
	}

	public String getCloudResourceId() {
		return tableData.getCloudResourceId();
	}
	
	public void setCloudResourceId(String cloudResourceId) {
		tableData.setCloudResourceId(cloudResourceId);
	}

	/**
	 * The row keeps a Date; this getter turns it into epoch milliseconds and passes null through,
	 * so new Date(0) reads as 0L.
	 */
	@ReadOnly
	public Long getRegDate() {
		return tableData.getRegDate() != null ?
				tableData.getRegDate().getTime() : null;
	}

	/**
	 * Inverse of the getter: 0L becomes new Date(0) and null clears the date.
	 */
	public void setRegDate(Long regDate) {
		if (regDate == null) {
			tableData.setRegDate(null);
		} else {
			tableData.setRegDate(new Date(regDate));
		}
	}

	/**
	 * Same millisecond conversion as regDate.
	 */
	@ReadOnly
	public Long getUpdateDate() {
		return tableData.getUpdateDate() != null ?
				tableData.getUpdateDate().getTime() : null;
	}

	public void setUpdateDate(Long updateDate) {
		if (updateDate == null) {
			tableData.setUpdateDate(null);
		} else {
			tableData.setUpdateDate(new Date(updateDate));
		}
	}

   @ReadOnly
   public String getRegUser() {
		return tableData.getRegUser();
	}

	public void setRegUser(String regUser) {
		tableData.setRegUser(regUser);
	}

	@ReadOnly
	public String getUpdateUser() {
		return tableData.getUpdateUser();
	}

	public void setUpdateUser(String updateUser) {
		tableData.setUpdateUser(updateUser);
	}

	@XmlTransient
	public CloudUserData getTableData() {
		return tableData;
	}
}
