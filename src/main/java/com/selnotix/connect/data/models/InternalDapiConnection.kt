/*
 * Defines a Room table row for one stored bank connection, holding identifiers, access values,
 * bank branding and account data. Fields with complex types (sub-accounts, cool-down period,
 * pending beneficiaries, validators) are stored through per-field type converters, which turn them
 * into column values and back. The outer class and its nested type both implement Serializable so
 * whole instances can be passed as serialized objects.
 */
package com.selnotix.connect.data.models

import androidx.room.Entity
import androidx.room.PrimaryKey
import androidx.room.TypeConverters
import com.selnotix.connect.data.cache.converters.AccountsItemListConverter
import com.selnotix.connect.data.cache.converters.CoolDownPeriodConverter
import com.selnotix.connect.data.cache.converters.PendingBeneficiariesConverter
import com.selnotix.connect.data.cache.converters.ValidatorsConverter
import com.selnotix.connect.data.endpoint_models.AccountsItem
import com.selnotix.connect.data.endpoint_models.BeneficiaryCoolDownPeriod
import com.selnotix.connect.data.endpoint_models.Validators
import java.io.Serializable

/**
 * The order key defaults to null so Room assigns the next generated value on insert; isSuccessful
 * defaults to true when not given.
 */
@Entity(tableName = "dapi_connections")
data class InternalDapiConnection(
    @PrimaryKey(autoGenerate = true)
    val order: Int? = null,
    val clientUserID: String,
    val userID: String,
    val tokenID: String,
    val accessCode: String,
    val connectionID: String,
    val bankID: String,
    var swiftCode: String,
    var country: String,
    val fullLogo: String,
    val halfLogo: String,
    val miniLogo: String,
    val shortBankName: String,
    val fullBankName: String,
    val primaryColor: String,
    val secondaryColor: String,
    var isDemo: Boolean,
    @TypeConverters(AccountsItemListConverter::class)
    var subAccounts: List<AccountsItem>,
    @TypeConverters(CoolDownPeriodConverter::class)
    var coolDownPeriod: BeneficiaryCoolDownPeriod,
    var isCreateBeneficiaryRequired : Boolean,
    @TypeConverters(PendingBeneficiariesConverter::class)
    val pendingBeneficiaries: List<PendingBeneficiary>,
    @TypeConverters(ValidatorsConverter::class)
    var validators: Validators?,
    var isSuccessful: Boolean = true,

    ) : Serializable {

    /**
     * Must be Serializable itself, since the outer class serializes its list of these; both
     * identifiers may be null and creationTime falls back to 0.
     */
    data class PendingBeneficiary(
        val accountNumber: String? = null,
        val iban: String? = null,
        val creationTime: Long = 0
    ) : Serializable
}
