/*
 * Shows a paged, vertically scrolling list of books for a store-home section or a category, with
 * optional category and subcategory chip rows that narrow it. onCreate sizes the loading
 * placeholders, reads the intent extras, starts the first fetch and then loads categories.
 * fetchBooks builds request parameters and hands the reply to FilterResponseHandler, which fills
 * the adapter, advances offset by pageSize and records totalCount. The scroll listener reads
 * loading, offset and totalCount to ask for the next page, while the category-selection methods
 * reset offset to 0 and request a cleared list.
 */
package com.galridex.reader.home.anyfeed

import android.os.Bundle
import android.view.View

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager

import com.galridex.reader.retrofit.ApiError

import utils.AnalyticsHelper
import utils.AppSession
import utils.DisplayUtils
import utils.IntentExtras
import utils.ListUtils
import utils.ProgressHelper
import utils.StoreRepository
import utils.StoreRepository.StoreCategoryCallback
import utils.StoreRepository.SubFilterCallback

import com.galridex.esaral.reader.R
import com.galridex.reader.customviews.WrapContentLinearLayoutManager
import com.galridex.reader.entities.StoreCategoryEntity
import com.galridex.reader.entities.StoreHomeEntity
import com.galridex.reader.models.SubFilterResponse

import databinding.AnyFeedCourseViewAllBinding
import databinding.CategoryChipBinding
import databinding.PackageChipBinding

import com.galridex.reader.home.activities.BaseActivity

import adapters.BookAdapter
import adapters.CategoryAdapter
import adapters.SubCategoryAdapter

class AnyFeedCourseViewAllActivity : BaseActivity() {

    private val TAG = "AnyFeedCourseViewAllActivity"
    private var storeHome: StoreHomeEntity? = null
    private var category: StoreCategoryEntity? = null
    private var selectedCategory: StoreCategoryEntity? = null
    var bookAdapter: BookAdapter? = null
        private set
    /**
     * Read from the intent; it picks the package title, the analytics page type and the flag
     * passed to buildHomeParams.
     */
    private var isPackage: Boolean = false
    var categoryPosition: Int = 0
        private set
    var selectedPosition: Int = 0
        private set
    var pageSize: Int = 12
        private set
    /**
     * True while a next-page request is in flight, so the scroll listener does not start a second
     * one; the handler sets it back to false on both success and error.
     */
    var loading: Boolean = false
    /**
     * Count of items already requested: 0 for the first page, then 12, 24 and so on with the
     * default pageSize. The handler treats a value above 0 as a later page whose loading row must
     * be removed.
     */
    var offset: Int = 0
    /**
     * Total reported by the server; paging stops once the adapter holds this many books.
     */
    var totalCount: Int = 0

    var categoryChip: CategoryChipBinding? = null
    var packageChip: PackageChipBinding? = null

    lateinit var binding: AnyFeedCourseViewAllBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = AnyFeedCourseViewAllBinding.inflate(layoutInflater)
        setContentView(binding.root)
        resizeCards()
        setupViews()
        setupClickListeners()
        loadCategories()
    }

    /**
     * Sets each of the four placeholder images to a height equal to the screen width minus 40dp.
     */
    fun resizeCards() {
        val padding40dp = DisplayUtils.dpToPx(this, 40f)
        val screenWidth = DisplayUtils.screenWidth(this)
        val reqWidth = DisplayUtils.roundToInt(screenWidth - padding40dp)
        binding.loadingPlaceholder.firstPlaceholder.cardImage.layoutParams.height = reqWidth
        binding.loadingPlaceholder.secondPlaceholder.cardImage.layoutParams.height = reqWidth
        binding.loadingPlaceholder.thirdPlaceholder.cardImage.layoutParams.height = reqWidth
        binding.loadingPlaceholder.fourthPlaceholder.cardImage.layoutParams.height = reqWidth
    }

    private fun setupViews() {
        storeHome = intent.getSerializableExtra(IntentExtras.storeHomeKey()) as StoreHomeEntity?
        category = intent.getSerializableExtra(IntentExtras.categoryKey()) as StoreCategoryEntity?
        isPackage = intent.getBooleanExtra(IntentExtras.packageFlagKey(), false)

        // The store-home title wins over the category title, and it labels analytics even when the
        // package title is displayed instead.
        val trackingTitle = storeHome?.title ?: category?.title
        val title = if (isPackage) {
            appConfig().getLabel(R.string.all_package_title_anyfeed, "all_package_title_anyfeed")
        } else {
            trackingTitle
        }
        binding.titleText.text = title

        val layoutManager = WrapContentLinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        val pageType = if (isPackage) "package_page" else "category_page"
        val pageViewEvent = AnalyticsHelper.buildPageEvent(pageType, trackingTitle, false, null, "vertical")
        bookAdapter = BookAdapter(this, ArrayList(), true, true, pageViewEvent)
        binding.booksRecycler.apply {
            this.layoutManager = layoutManager
            adapter = bookAdapter
        }

        // With nested scrolling off, the recycler moves with the outer scroll view, and that outer
        // view is what the paging listener below measures.
        binding.booksRecycler.isNestedScrollingEnabled = false

        // Load the next page once the scroll view is near its bottom
        binding.scrollView.viewTreeObserver.addOnScrollChangedListener {
            // diff is the distance from the visible bottom of the scroll view to the bottom of its
            // last child: for example, child bottom 3000, height 1800 and scrollY 1150 give 50,
            // which is under 100, so a page loads if none is loading and fewer than totalCount
            // books are shown.
            val view = binding.scrollView.getChildAt(binding.scrollView.childCount - 1)
            val diff = view.bottom - (binding.scrollView.height + binding.scrollView.scrollY)
            if (diff < 100 && !loading) {
                if ((bookAdapter?.books?.size ?: 0) < totalCount) {
                    loading = true
                    bookAdapter?.addLoadingItem()
                    fetchBooks()
                }
            }
        }

        // The first page is requested with offset 0 and no clearing.
        fetchBooks()
    }

    private fun setupClickListeners() {
        binding.backButton.setOnClickListener {
            onBackPressed()
        }
    }

    fun loadCategories() {
        // Without an intent category nothing is requested and the chip row stays hidden.
        val currentCategory = category ?: run {
            binding.categoriesRecycler.visibility = View.GONE
            return
        }
        StoreRepository.getCategories(object : StoreCategoryCallback {
            override fun onSuccess(categoryDataResponse: List<StoreCategoryEntity>) {
                val ld = LinearLayoutManager(this@AnyFeedCourseViewAllActivity, LinearLayoutManager.HORIZONTAL, false)
                if (categoryDataResponse.isEmpty()) return

                val newCategories = ArrayList<StoreCategoryEntity>()
                // A first entry labelled "all" is placed before the server's categories.
                val cat = StoreCategoryEntity().apply {
                    title = appConfig().getLabel(R.string.all, "all")
                }
                newCategories.add(cat)
                newCategories.addAll(categoryDataResponse)

                binding.categoriesRecycler.visibility = View.VISIBLE
                val adapter = CategoryAdapter(this@AnyFeedCourseViewAllActivity, newCategories)
                binding.categoriesRecycler.apply {
                    layoutManager = ld
                    this.adapter = adapter
                }
            }

            override fun onError(error: ApiError) { }
        }, currentCategory)
    }

    /**
     * Resetting offset starts the request at the first page, and clearList makes the handler drop
     * the current books before adding the new ones.
     */
    fun selectCategory(category: StoreCategoryEntity?, position: Int) {
        offset = 0
        selectedCategory = category
        selectedPosition = position
        fetchBooks(true)
    }

    fun selectCategoryWithList(category: StoreCategoryEntity?, position: Int, subCategories: List<StoreCategoryEntity>?) {
        offset = 0
        selectedCategory = category
        categoryPosition = position
        fetchBooks(true)
        showSubCategories(subCategories)
    }

    fun showSubCategories(subCategories: List<StoreCategoryEntity>?) {
        if (subCategories.isNullOrEmpty()) {
            binding.subCategoriesLayout.visibility = View.GONE
            binding.subCategoriesRecycler.visibility = View.GONE
            return
        }

        val ld = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        val newCategories = ArrayList<StoreCategoryEntity>()

        // The title is changed on the selected category object itself, and that object then leads
        // the subcategory list as its "all" entry.
        selectedCategory?.title = appConfig().getLabel(R.string.all, "all")
        val current = selectedCategory ?: return
        newCategories.add(current)
        newCategories.addAll(subCategories)

        binding.subCategoriesLayout.visibility = View.VISIBLE
        binding.subCategoriesRecycler.visibility = View.VISIBLE
        val adapter = SubCategoryAdapter(this@AnyFeedCourseViewAllActivity, newCategories)
        binding.subCategoriesRecycler.apply {
            layoutManager = ld
            this.adapter = adapter
        }
    }

    /**
     * Unlike selectCategoryWithList, this hides the subcategory row and drops the package chip
     * reference and selectedPosition.
     */
    fun selectCategoryAndReset(category: StoreCategoryEntity?, position: Int) {
        offset = 0
        selectedCategory = category
        categoryPosition = position
        fetchBooks(true)
        hideFilterViews()
        packageChip = null
        selectedPosition = 0
    }

    fun hideFilterViews() {
        binding.subCategoriesLayout.visibility = View.GONE
        binding.subCategoriesRecycler.visibility = View.GONE
    }

    /**
     * Parameters come from the chip-selected category first, then from the store home if present,
     * otherwise from the intent category, always with the current pageSize and offset.
     */
    fun fetchBooks(clearList: Boolean = false) {
        var params: Map<String, String> = HashMap()

        val currentCategory = selectedCategory
        params = if (currentCategory != null) {
            StoreRepository.buildCategoryParams(currentCategory, pageSize, offset)
        } else {
            val home = storeHome
            if (home == null) {
                StoreRepository.buildCategoryParams(category, pageSize, offset)
            } else {
                StoreRepository.buildHomeParams(home, pageSize, offset, isPackage)
            }
        }

        // Each request gets its own handler carrying clearList, so every reply knows whether to
        // replace or append.
        StoreRepository.getBooks(params, FilterResponseHandler(clearList, this))
    }

    fun unselectCategoryChip() {
        categoryChip?.chipText?.setTextColor(ContextCompat.getColor(this, R.color.colorNeutral30))
        categoryChip?.chipLayout?.setBackgroundResource(R.drawable.bg_category_chip_unselected)
    }

    fun unselectPackageChip() {
        packageChip?.chipText?.setTextColor(ContextCompat.getColor(this, R.color.colorNeutral30))
        packageChip?.chipLayout?.setBackgroundResource(R.drawable.bg_category_chip_unselected)
    }

    /**
     * Applies a books reply to the activity it was created for, updating its adapter, paging
     * fields and placeholder.
     */
    class FilterResponseHandler(
        private val clearList: Boolean,
        private val activity: AnyFeedCourseViewAllActivity
    ) : SubFilterCallback {
        override fun onSuccess(subFilterResponse: SubFilterResponse) {
            ProgressHelper.hide()

            // Clearing comes first, then the loading row is removed only for a later page, and
            // only then is the paging state updated.
            if (clearList) {
                activity.bookAdapter?.clearBooks()
            }

            if (activity.offset > 0) {
                activity.bookAdapter?.removeLoadingItem()
            }

            activity.loading = false
            // offset moves by pageSize even if fewer books arrived, for example from 12 to 24
            // after the second page.
            activity.offset += activity.pageSize
            // A missing subHome sets totalCount to 0, which stops the scroll listener from asking
            // for more pages.
            activity.totalCount = subFilterResponse.subHome?.total ?: 0
            subFilterResponse.subHome?.let { subHome ->
                val books = ListUtils.merge(AppSession.get(activity), subHome.data)
                activity.bookAdapter?.addBooks(books)
            }

            activity.binding.loadingPlaceholder.root.visibility = View.GONE
        }

        override fun onError(error: ApiError) {
            ProgressHelper.hide()
            // On error, offset and totalCount stay unchanged, so scrolling near the bottom again
            // retries the same page.
            if (activity.offset > 0) {
                activity.bookAdapter?.removeLoadingItem()
            }
            activity.loading = false
            activity.binding.loadingPlaceholder.root.visibility = View.GONE
        }
    }

    /**
     * The back press is logged with the same page type used for the page-view event before the
     * screen closes.
     */
    override fun onBackPressed() {
        val pageType = if (isPackage) "package_page" else "category_page"
        AnalyticsHelper.logBackPress(pageType)
        super.onBackPressed()
    }
}
