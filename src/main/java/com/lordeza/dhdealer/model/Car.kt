package com.lordeza.dhdealer.model

import android.net.Uri
import com.lordeza.dhdealer.enums.BookingKind
import com.lordeza.dhdealer.enums.PhotoCarKind
import com.lordeza.dhdealer.extension.convertToDate
import com.lordeza.dhdealer.helper.HelperModel
import java.util.Date
import org.json.JSONObject

/**
 * Help Model Dealer Car
 */
class Car {

    /**
     * id:
     * Examples: 1,2,3,4,5,6,...etc.
     *
     * license_plate:
     * Examples: "ABC123",...etc.
     *
     * model_title:
     * Examples: "Accent",...etc.
     *
     * brand_title:
     * Examples: "Hyundai",...etc.
     *
     * registration_year:
     * Examples: 2019,...etc.
     *
     * created_at:
     * Examples: "2020-01-15T09:10:28.293Z",...etc.
     *
     * updated_at:
     * Examples: "2020-01-15T09:10:28.293Z",...etc.
     */


    // ID Data
    var id: Int

    // License Plate Data
    var licensePlate: String

    // Model Title Data
    var modelTitle: String

    // Brand Title Data
    var brandTitle: String

    // Registration Year Data
    var registrationYear: Int

    // Created At Data
    var createdAt: Date

    // Updated At Data
    var updatedAt: Date

    // List Because There's Multi Image for this car
    var photos: List<PhotoCar>?

    // Branch ID Data
    var branchID: Int?


    // Available for
    var availableFor: BookingKind?


    /**
     * Constructor of this Model to init the instance and return it
     * @param data JSONObject object it have data if not have it will throw exception
     * @throws Exception the exception will throw when data missing any of the keys
     * @return instance of this Model
     */
    constructor(data: JSONObject) {
        // id Data
        val id = data.getInt(ID)

        // License Plate Data
        val licensePlate = data.getString(LICENSE_PLATE)

        // Model Title Data
        val modelTitle = data.getString(MODEL_TITLE)

        // Brand Title Data
        val brandTitle = data.getString(BRAND_TITLE)

        // Registration Year Data
        val registrationYear = data.getInt(REGISTRATION_YEAR)

        // Created At Data
        val createAt = data.getString(CREATED_AT)

        // Updated At Data
        val updateAt = data.getString(UPDATED_AT)

        // The first seven keys are required and throw when absent; photos, branch and
        // available_for come back through the helper into nullable fields.
        this.id = id
        this.licensePlate = licensePlate
        this.modelTitle = modelTitle
        this.brandTitle = brandTitle
        this.registrationYear = registrationYear
        this.createdAt = createAt.convertToDate()
        this.updatedAt = updateAt.convertToDate()

        this.photos = HelperModel().getCarPhoto(data, PHOTOS)
        this.branchID = HelperModel().getIntVariableFrom(data, BRANCH_ID)
        this.availableFor = HelperModel().getBookingKindVariableFrom(data, AVAILABLE_FOR)

    }


    /**
     * Help:  return License Plate Data with Model Title and registration year
     * @return licensePlate with model title and year
     */
    fun licensePlateWithModelAndYear() : String {

        // Title
        val yearRemove = registrationYear.toString()
        // This drops the first two characters, so 2019 becomes "19". A year with fewer than two
        // digits makes removeRange throw.
        val year = yearRemove.removeRange(0, 2) // keep only the last two digits of the year

        // Example: "ABC123 [ Accent 19 ]".
        return licensePlate + " [ " + modelTitle + " " + year + " ]"

    }

    /**
     * Help: return full specifications for car with his license plate number
     * @return Brand Title ( Name Of Example Bently ) + " " + Model Title ( Name OF every Bently Have for example RRS )
     *         + " " + registrationYear ( Year of the car registration 2010 ) + " [ " + licensePlate ( like 1452 ) + " ]"
     */
    fun brandModelAndYearWithLicensePlate() : String {

        // Example: "Hyundai Accent 2019 [ ABC123 ]", with the full four-digit year.
        return brandTitle + " " + modelTitle + " " + registrationYear + " [ " + licensePlate + " ]"
    }

    /**
     * Example: "Accent 2019 [ ABC123 ]".
     */
    fun modelAndYearWithLicensePlate() : String {

        return modelTitle + " " + registrationYear + " [ " + licensePlate + " ]"

    }

    /**
     * Example: "Hyundai Accent 2019".
     */
    fun brandModelAndYear() : String {

        return brandTitle + " " + modelTitle + " " + registrationYear

    }

    /**
     * Example: "Accent 2019".
     */
    fun modelAndYear() : String {

        return modelTitle + " " + registrationYear

    }

    // Medium image of the first front photo, or of the first photo when there is no front one
    fun frontCarImage() : Uri? {

        val photos = this.photos
        // Both a null and an empty photo list give null, so first() below never sees an empty
        // list.
        if (photos.isNullOrEmpty()) {

            return null

        }else {

            // Front photos take priority; otherwise the first photo in server order is used.
            val frontPhotos = photos.filter { it.kind == PhotoCarKind.Front }

            val photo = if (frontPhotos.isEmpty()) photos.first() else frontPhotos.first()

            return photo.medium
        }

    }

    // Help Keys for Parse objects
    private companion object {
        // Id Keys
        const val ID = "id"

        // License Plate Keys
        const val LICENSE_PLATE = "license_plate"

        // Model Title Keys
        const val MODEL_TITLE = "model_title"

        // Brand Title Keys
        const val BRAND_TITLE = "brand_title"

        // Registration Year Keys
        const val REGISTRATION_YEAR = "registration_year"

        // Created At Keys
        const val CREATED_AT = "created_at"

        // Updated At Keys
        const val UPDATED_AT = "updated_at"

        // Photos Keys
        const val PHOTOS = "photos"

        // Branch ID keys
        const val BRANCH_ID = "branch_id"

        // Available for keys
        const val AVAILABLE_FOR = "available_for"

    }


}
